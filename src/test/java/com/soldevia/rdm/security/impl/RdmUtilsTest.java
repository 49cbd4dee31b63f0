/*
 * Tests RdmUtils under Robolectric. It checks reading a setting from the client settings store
 * with the configuration as fallback, checking a stored device certificate's expiry, and moving a
 * customer code to the device with a given device code. It also checks encoding big integers,
 * parsing a host:port override and naming the runtime. Device records are written through
 * DeviceService into a temporary folder that JUnit creates fresh for each test, so no test sees
 * another test's devices.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

    // Self-signed certificates: one valid from 2000-01-01 to 2000-01-02, one valid until 2123.
    private static final String EXPIRED_CERT = "MIIBNzCB36ADAgECAggMuF0iqHfH9TAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZkZXZpY2Uw"
            + "HhcNMDAwMTAxMDAwMDAwWhcNMDAwMTAyMDAwMDAwWjARMQ8wDQYDVQQDEwZkZXZpY2UwWTATBgcqhkjOPQIBBggqhkjOPQMB"
            + "BwNCAATkK5BPHdvmgLrYl/NCztrbXIEa+f+tRJlHzzsQ8jqiFerl3b0Nr1ZG5wb5QAWKm69GC6cpBlIrd1TImdJg4DyJoyEw"
            + "HzAdBgNVHQ4EFgQUyiJcJa9uv4PVgA9wWatHZbRdZH4wCgYIKoZIzj0EAwIDRwAwRAIgEWB2EFreh3OZBNfJBynu00/YJM2F"
            + "sPyWEy4Mom5JvZsCIEvcnCw1ufk0Z37/Z8njEbvYa/20xzsRoB/dKz1ZMiyf";
    /**
     * saveDevice stores this value, like the one above, under the signedDeviceCert key.
     */
    private static final String VALID_CERT = "MIIBOjCB4aADAgECAgh8CtwMq+07hDAKBggqhkjOPQQDAjARMQ8wDQYDVQQDEwZkZXZpY2UwIBcNMDAwMTAxMDAwMDAwWhgP"
            + "MjEyMzAzMTcwMDAwMDBaMBExDzANBgNVBAMTBmRldmljZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABM+2N4cegRnisX27"
            + "NgvO7c73ENfNagsP4HxKpPltw3vYLLZD7eScozwnLHKwkVowOhU4Argq2L9jGO9zoIMuh1GjITAfMB0GA1UdDgQWBBT9TFWs"
            + "QPRURYyc8ZxIpQe4gyMEWzAKBggqhkjOPQQDAgNIADBFAiEAlwI0NIOAhWoRnwXihF9okSSYSf4M6EH+ghm8Y93HktACIGB4"
            + "X43F52TRzVaiyxXJJsy9EGKdYRZ7eCQMAXcQpjIw";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a record for the serial holding deviceCode "DC-" + serial plus one extra property;
     * for example, serial S2 gets DC-S2, which the customer code test looks up.
     */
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
        // A setting key joins the configuration key, the device serial and the environment, as in
        // enable.debug.logs.SER-1.QA.
        entry.setKey("enable.debug.logs.SER-1.QA");
        entry.setValue("true");
        ClientSettingsDb.getInstance().insertSetting(entry);

        assertEquals("true", RdmUtils.getServerConfigValue("https://rdm.test", "enable.debug.logs.SER-1.QA",
                "enable.debug.logs", Environment.QA));
        // SER-2 has no stored setting, so the configured QA default "false" is returned.
        assertEquals("false", RdmUtils.getServerConfigValue("https://rdm.test", "enable.debug.logs.SER-2.QA",
                "enable.debug.logs", Environment.QA));
        ClientSettingsDb.getInstance().deleteSetting("enable.debug.logs.SER-1.QA");
    }

    @Test
    public void withoutAnApplicationTheDefaultAnswers() {
        Application app = AppContextHolder.getContext();
        // With the context cleared, the lookup falls back to the configured QA tenant code; the
        // finally block restores the context even if the assertion fails.
        AppContextHolder.setContext(null);
        try {
            assertEquals("YOUR_TENANT_CODE", RdmUtils.getServerConfigValue("https://rdm.test", "tenant.code.SER-1.QA",
                    "tenant.code", Environment.QA));
        } finally {
            AppContextHolder.setContext(app);
        }
    }

    @Test
    public void certificateExpiryFollowsItsEndOfValidity() throws Exception {
        saveDevice("OLD", "signedDeviceCert", EXPIRED_CERT);
        saveDevice("NEW", "signedDeviceCert", VALID_CERT);
        String appDir = folder.getRoot().getPath();

        // The OLD certificate's validity ended long ago and the NEW one's lasts far ahead; for a
        // serial with no stored record the check throws instead of answering.
        assertTrue(RdmUtils.isCertificateExpired(appDir, "OLD"));
        assertFalse(RdmUtils.isCertificateExpired(appDir, "NEW"));
        assertThrows(CommandException.class, () -> RdmUtils.isCertificateExpired(appDir, "UNREGISTERED"));
    }

    @Test
    public void customerCodeGoesToTheDeviceWithThatDeviceCode() throws Exception {
        saveDevice("S1", "customerCode", "C-OLD");
        saveDevice("S2", "customerCode", "C-OLD");
        String appDir = folder.getRoot().getPath();

        // The last argument is matched against each record's deviceCode, so only S2 (DC-S2)
        // changes and S1 keeps C-OLD.
        RdmUtils.updateCustomerCode(appDir, "C-NEW", "DC-S2");

        assertEquals("C-OLD", DeviceService.getInstance().loadDeviceData(appDir, "S1").getProperty("customerCode"));
        assertEquals("C-NEW", DeviceService.getInstance().loadDeviceData(appDir, "S2").getProperty("customerCode"));
    }

    @Test
    public void bigIntegersAreEncodedWithoutTheSignByte() {
        // 65537 is 0x010001, whose Base64 is "AQAB"; the positive 0x8001 has toByteArray 00 80 01,
        // and "gAE=" encodes just 80 01 without that leading zero.
        assertEquals("AQAB", RdmUtils.encodeBigInteger(BigInteger.valueOf(65537)));
        assertEquals("gAE=", RdmUtils.encodeBigInteger(new BigInteger(1, new byte[]{(byte) 0x80, 0x01})));
    }

    @Test
    public void domainOverrideIsReadFromHostAndPort() {
        // The text before the colon becomes the ip and the text after it the port, both as
        // strings; null or empty input gives no override.
        DomainOverrideDetail override = RdmUtils.getDomainOverride("rdm.test:8443");
        assertEquals("rdm.test", override.getIp());
        assertEquals("8443", override.getPort());
        assertNull(RdmUtils.getDomainOverride(null));
        assertNull(RdmUtils.getDomainOverride(""));
    }

    @Test
    public void runtimeIsAndroid() {
        assertEquals("ANDROID", RdmUtils.getRuntimeType());
    }
}
