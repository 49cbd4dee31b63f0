package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rdm.client.lib.core.exception.CommandException;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    @Test
    public void noServerKeyEndsInCommandException() {
        // The configured key is empty and no setting holds one for STAGING.
        assertThrows(CommandException.class,
                () -> new CryptoHelper().verifySignature("http://rdm.invalid", "data", "AAAA", Environment.STAGING));
    }
}
