/*
 * Builds the request that creates an outbound email from an EmailInfo. It sets the campaign id
 * from a cache keyed by tenant and profile, the subject, the sender address, the to and cc
 * contacts, the headers split into value lists, and one INTERACTION relation pointing at the item
 * id. Each recipient address is resolved to a legacy contact id through a data service that every
 * call shares.
 */
package com.syratec.outboundemail.email.svc;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.cache.ProfilesIdCache;
import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.outboundemail.util.Utilities;
import com.syratec.services.clients.model.RelationType;
import com.syratec.services.email.api.models.Contact;
import com.syratec.services.email.api.models.CreateOutboundEmailRequest;
import com.syratec.services.email.api.models.EmailMeta;
import com.syratec.services.email.api.models.LegacyUserContact;
import com.syratec.services.email.api.models.Rel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CreateOutboundEmailRequestMapper {

    private CreateOutboundEmailRequestMapper(){}

    /**
     * Looked up once when the class is initialized and then shared by every createContact call, so
     * the application context must be able to supply the service before this class is first used.
     */
    private static final SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

    public static CreateOutboundEmailRequest getCreateOutboundEmailRequest(EmailInfo emailInfo){
        CreateOutboundEmailRequest request = new CreateOutboundEmailRequest();
        // The campaign id comes from the profile of the send data, not from the sender address; a
        // null result becomes the string "null" through String.valueOf.
        Long campaignId = ProfilesIdCache.getInstance().getCampaignId(emailInfo.getTenantId(),
                emailInfo.getMailAccountSendData().getProfileId());
        request.campaignId(String.valueOf(campaignId));
        request.setSubject(emailInfo.getSubject());
        request.setCc(createUserContact(emailInfo.getCcAddresses(),emailInfo.getTenantId()));
        request.setTo(createUserContact(emailInfo.getToAddresses(),emailInfo.getTenantId()));
        request.setCampaignEmail(emailInfo.getFromAddress());
        EmailMeta emailMeta = new EmailMeta();
        Map<String, List<String>> emailHeaders = new HashMap<>();
        Map<String, String> headers = emailInfo.getHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Null or empty header values are dropped entirely, so the header is not sent at all.
            if(StringUtils.isNotEmpty(header.getValue())) {
                // StringUtils.split treats runs of spaces as one separator, so a value "a  b"
                // becomes the list [a, b] with no empty entries.
                emailHeaders.put(header.getKey(), Arrays.asList(StringUtils.split(header.getValue(), " ")));
            }
        }
        emailMeta.setHeaders(emailHeaders);
        request.setMeta(emailMeta);
        // Exactly one relation is sent, linking the email to the item id with type INTERACTION.
        Rel rel = new Rel();
        rel.setId(emailInfo.getItemId());
        rel.setType(RelationType.INTERACTION.toString());
        List<Rel> rels = new ArrayList<>();
        rels.add(rel);
        request.setRels(rels);
        return request;
    }

    /**
     * Contacts follow the order of the parsed address array, and each address costs one contact-id
     * lookup in the data service.
     */
    private static List<Contact> createUserContact(String emailAddresses, Long tenantId){
        String[] emailArray = Utilities.parseAddress(emailAddresses);
        List<Contact> contactsList = new ArrayList<>();
        for (String email: emailArray) {
            contactsList.add(createContact(email, tenantId));
        }
        return contactsList;
    }

    /**
     * The contact carries both the raw address and the legacy contact id resolved for this tenant
     * and address.
     */
    private static Contact createContact(String email, Long tenantId){
        LegacyUserContact contact = new LegacyUserContact();
        contact.setEmail(email);
        contact.setLegacyContactId(sccDataService.getVCCContactIDByEmail(tenantId, email));
        return contact;
    }
}
