package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import app.main.core.client.storage.cache.model.CacheEntry;
import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.exception.CommandException;
import rdm.store.db.ClientSettingsDb;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {

    private static final String SERVER = "http://rdm.invalid";

    @Test
    public void serverSignatureVerifiesWithTheServerKeyFromSettings() throws Exception {
        Robolectric.buildActivity(InfoActivity.class).create();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair server = generator.generateKeyPair();
        CacheEntry entry = new CacheEntry();
        entry.setKey("device.public.key.QA");
        entry.setValue(Base64.toBase64String(server.getPublic().getEncoded()));
        ClientSettingsDb.getInstance().insertSetting(entry);

        CryptoHelper crypto = new CryptoHelper();
        String sign = Base64.toBase64String(crypto.sign(server.getPrivate(), "txn-1success"));
        assertTrue(crypto.verifySignature(SERVER, "txn-1success", sign, Environment.QA));
        assertFalse(crypto.verifySignature(SERVER, "txn-1failure", sign, Environment.QA));
    }

    @Test
    public void noServerKeyEndsInCommandException() {
        // The configured key is empty and no setting holds one for STAGING.
        assertThrows(CommandException.class,
                () -> new CryptoHelper().verifySignature(SERVER, "data", "AAAA", Environment.STAGING));
    }
}
