package com.jalvibex.library;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The email kept in the shared app-info file reads back as it was written, whatever its length.
 */
public class AppInfoStoreTest {

    @Test
    public void longEmailSurvivesTheFile() {
        StringBuilder email = new StringBuilder();
        while (email.length() < 200) {
            email.append("very.long.name");
        }
        email.append("@example.com");
        assertEquals(email.toString(), AppInfoStore.decodeText(AppInfoStore.encodeText(email.toString())));
    }
}
