package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.soldevia.rdm.security.models.DomainOverrideDetail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.util.Properties;

import app.main.core.client.storage.cache.model.CacheEntry;
import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;
import rdm.store.db.ClientSettingsDb;

@RunWith(RobolectricTestRunner.class)
public class RdmUtilsTest {

    // Self-signed certificates: one valid from 2000-01-01 to 2000-01-02, one valid until 2126.
    private static final String EXPIRED_CERT = "MIIBNzCB36ADAgECAggMuF0iqHfH9TAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZkZXZpY2Uw"
            + "HhcNMDAwMTAxMDAwMDAwWhcNMDAwMTAyMDAwMDAwWjARMQ8wDQYDVQQDEwZkZXZpY2UwWTATBgcqhkjOPQIBBggqhkjOPQMB"
            + "BwNCAATkK5BPHdvmgLrYl/NCztrbXIEa+f+tRJlHzzsQ8jqiFerl3b0Nr1ZG5wb5QAWKm69GC6cpBlIrd1TImdJg4DyJoyEw"
            + "HzAdBgNVHQ4EFgQUyiJcJa9uv4PVgA9wWatHZbRdZH4wCgYIKoZIzj0EAwIDRwAwRAIgEWB2EFreh3OZBNfJBynu00/YJM2F"
            + "sPyWEy4Mom5JvZsCIEvcnCw1ufk0Z37/Z8njEbvYa/20xzsRoB/dKz1ZMiyf";
    private static final String VALID_CERT = "MIIBeTCCAR+gAwIBAgIUbsa3K4xwbyaq/Li0k2y/66pKvYkwCgYIKoZIzj0EAwIwETEPMA0G"
            + "A1UEAwwGZGV2aWNlMCAXDTI2MTIxNjExNDQ0NloYDzIxMjYxMTIyMTE0NDQ2WjARMQ8wDQYDVQQDDAZkZXZpY2UwWTATBgcq"
            + "hkjOPQIBBggqhkjOPQMBBwNCAAQBEvml5yn3cnWfa8pxU/8vsOE3D31wk/q1PjAZM8lBxGAvKDqIOWHbB6I9fOVoWH/pXhc6"
            + "ReOLVuopy+0fGjz0o1MwUTAdBgNVHQ4EFgQUO0+fGp7bxslBY/xQtNRHXOR1oMIwHwYDVR0jBBgwFoAUO0+fGp7bxslBY/xQ"
            + "tNRHXOR1oMIwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEApOADEkuT3lDv57V9hMQFUI4rLobcaZn6qMWH"
            + "2ZuctkACIDePuXCRrZ00/zvVBxqUcYqpC7TrMEKgcI1beemXMO0F";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void saveDevice(String serial, String key, String value) throws CommandException {
        Properties data = new Properties();
        data.setProperty("deviceCode", "DC-" + serial);
        data.setProperty(key, value);
        DeviceService.getInstance().saveDeviceData(folder.getRoot().getPath(), serial, data);
    }

    @Test
    public void serverSettingWinsOverTheConfiguredDefault() throws Exception {
        Robolectric.buildActivity(InfoActivity.class).create();
        CacheEntry entry = new CacheEntry();
        entry.setKey("enable.debug.logs.SER-1.QA");
        entry.setValue("true");
        ClientSettingsDb.getInstance().insertSetting(entry);

        assertEquals("true", RdmUtils.getServerConfigValue("https://rdm.test", "enable.debug.logs.SER-1.QA",
                "enable.debug.logs", Environment.QA));
        assertEquals("false", RdmUtils.getServerConfigValue("https://rdm.test", "enable.debug.logs.SER-2.QA",
                "enable.debug.logs", Environment.QA));
        ClientSettingsDb.getInstance().deleteSetting("enable.debug.logs.SER-1.QA");
    }

    @Test
    public void withoutAnApplicationTheDefaultAnswers() {
        AppContextHolder.setContext(null);
        assertEquals("YOUR_TENANT_CODE", RdmUtils.getServerConfigValue("https://rdm.test", "tenant.code.SER-1.QA",
                "tenant.code", Environment.QA));
    }

    @Test
    public void certificateExpiryFollowsItsEndOfValidity() throws Exception {
        saveDevice("OLD", "signedDeviceCert", EXPIRED_CERT);
        saveDevice("NEW", "signedDeviceCert", VALID_CERT);
        String appDir = folder.getRoot().getPath();

        assertTrue(RdmUtils.isCertificateExpired(appDir, "OLD"));
        assertFalse(RdmUtils.isCertificateExpired(appDir, "NEW"));
        try {
            RdmUtils.isCertificateExpired(appDir, "UNREGISTERED");
            fail();
        } catch (CommandException expected) {
        }
    }

    @Test
    public void customerCodeGoesToTheDeviceWithThatDeviceCode() throws Exception {
        saveDevice("S1", "customerCode", "C-OLD");
        saveDevice("S2", "customerCode", "C-OLD");
        String appDir = folder.getRoot().getPath();

        RdmUtils.updateCustomerCode(appDir, "C-NEW", "DC-S2");

        assertEquals("C-OLD", DeviceService.getInstance().loadDeviceData(appDir, "S1").getProperty("customerCode"));
        assertEquals("C-NEW", DeviceService.getInstance().loadDeviceData(appDir, "S2").getProperty("customerCode"));
    }

    @Test
    public void bigIntegersAreEncodedWithoutTheSignByte() {
        assertEquals("AQAB", RdmUtils.encodeBigInteger(BigInteger.valueOf(65537)));
        assertEquals("gAE=", RdmUtils.encodeBigInteger(new BigInteger(1, new byte[]{(byte) 0x80, 0x01})));
    }

    @Test
    public void domainOverrideIsReadFromHostAndPort() {
        DomainOverrideDetail override = RdmUtils.getDomainOverride("rdm.test:8443");
        assertEquals("rdm.test", override.getIp());
        assertEquals("8443", override.getPort());
        assertNull(RdmUtils.getDomainOverride(null));
        assertNull(RdmUtils.getDomainOverride(""));
    }

    @Test
    public void smallRules() {
        assertEquals("ANDROID", RdmUtils.getRuntimeType());
        assertEquals(0, RdmUtils.length(null));
        assertEquals(0, RdmUtils.size(null));
        assertEquals("jdbc:derby:/data/rdm;create=true", RdmUtils.toDbUrl("/data/rdm"));
    }
}
