/*
 * Checks that Transformation gives each encrypted password back, and that values which do not
 * decrypt come back unchanged.
 */
package com.velvafen.njams.plugin.replay.cmd.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TransformationTest {

    @Test
    void decodingGivesEveryPasswordBack() {
        // The cases include the empty string, non-ASCII text and a value that already starts with
        // "??", which encoding treats like any other text.
        for (String password : new String[] { "", "p", "pässwörd ✓ with spaces", "??looks-encoded" }) {
            String encoded = Transformation.encodePassword(password);
            assertTrue(encoded.startsWith("??"), encoded);
            assertEquals(password, Transformation.decodePassword(encoded));
        }
    }

    @Test
    void aValueThatIsNoEncryptionStaysAsItIs() {
        String encoded = Transformation.encodePassword("secret");
        // Changes the final Base64 characters, so decryption rejects the value.
        String tampered = encoded.substring(0, encoded.length() - 2) + (encoded.endsWith("A=") ? "B=" : "A=");
        // Each value fails at a different step, yet decodePassword returns every one of them as it
        // stands.
        for (String value : new String[] { "??", "??not base64!", "??c2hvcnQ=", tampered }) {
            assertEquals(value, Transformation.decodePassword(value));
        }
    }
}
