/*
 * Checks that Utilities.parseAddress splits on commas, or on semicolons only when there is no
 * comma, trims each part, and drops invalid addresses while keeping the rest in order.
 */
package com.syratec.outboundemail.util;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class UtilitiesTest {

    @Test
    void parseAddressSplitsOnCommasElseSemicolonsAndDropsInvalidAddresses() {
        assertThat(Utilities.parseAddress(" a@example.com , not-an-address, b@example.com"))
                .containsExactly("a@example.com", "b@example.com");
        assertThat(Utilities.parseAddress("a@example.com;b@example.com")).containsExactly("a@example.com", "b@example.com");
        // with a comma present, semicolons are not separators and the joined pair is invalid
        assertThat(Utilities.parseAddress("a@example.com;b@example.com, c@example.com")).containsExactly("c@example.com");
        // Blank input and null input both give an empty result.
        assertThat(Utilities.parseAddress("  ")).isEmpty();
        assertThat(Utilities.parseAddress(null)).isEmpty();
    }
}
