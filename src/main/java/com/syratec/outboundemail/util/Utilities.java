package com.syratec.outboundemail.util;

import com.syratec.foundation.model.IdGenerator;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utilities {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Utilities.class);

    private Utilities() {
    }

    /**
     * Generate new item id
     * 
     * @return string
     */
    public static String getUniqueInteractionId() {
        return IdGenerator.generate();
    }

    /**
     * Generate new reply id
     *
     * @return string
     */
    public static String getUniqueReplyId() {
        return IdGenerator.generate();
    }

    /**
     * Parse input string to an array of external addresses to send email to separated by "," or ";".
     * Email addresses are also checked if they are valid and if invalid they are filtered out
     *
     * @param address to parse
     * @return array of valid email addresses
     */
    public static String[] parseAddress(String address) {
        if ((address == null) || (address.trim().isEmpty())) {
            return ArrayUtils.EMPTY_STRING_ARRAY;
        }
        
        String[] addrArray = address.split(",");

        if ((addrArray == null) || (addrArray.length <= 1)) {
            addrArray = address.split(";");
        }

        // Input order is kept, and invalid entries are dropped without error.
        List<String> validAddresses = new LinkedList<>();
        
        for (String emailAddress : addrArray) {
            emailAddress = emailAddress.trim();
            if (!isValidEmailAddress(emailAddress)) {
                LOGGER.debug("Invalid email address, filtering out");
            } else {
                validAddresses.add(emailAddress);
            }
        }

        String[] result = new String[validAddresses.size()];
        return validAddresses.toArray(result);
    }

    /**
     * Method to validate email address
     *
     * @param email
     * @return true if the address is valid
     */
    public static boolean isValidEmailAddress(String email) {
        // Both the constructor's parse and validate() signal a bad address by throwing
        // AddressException, which maps to false.
        InternetAddress emailAddr;
        try {
            emailAddr = new InternetAddress(email);
            emailAddr.validate();
            return true;
        } catch (AddressException ex) {
            return false;
        }
    }

    /**
     * Replaces null or the text "null" with an empty string.
     *
     * @param input the string to check
     * @return the input, or an empty string if it is null or "null"
     */
    public static String maskNull(String input) {

        // The comparison ignores case, so "NULL" and "Null" also become empty.
        if (input != null && !"null".equalsIgnoreCase(input)) {
            return input;
        } else {
            return "";
        }
    }
}
