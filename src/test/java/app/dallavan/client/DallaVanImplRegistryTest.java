/*
 * Runs the PidCryptoEngine of a freshly created InfoActivity against a serial that was never
 * registered. The OTP check reads false, the three initializers return without throwing, and
 * registration is still required. The code, certificate and public-key lookups throw
 * CommandException with their message prefixes. Encryption records error 100 on the request, both
 * when it throws and when it returns null, and signing returns null.
 */
package app.dallavan.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dallavan.model.DeviceInfo;
import app.dallavan.model.PidRequest;
import app.pid.security.engine.PidCryptoEngine;
import com.soldevia.rdm.security.impl.Environment;
import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.exception.CommandException;

@RunWith(RobolectricTestRunner.class)
public class DallaVanImplRegistryTest {

    private static final String SERIAL = "SER-UNREGISTERED";

    /**
     * A new request is built for each encryption call, so the 100 recorded by one call can't
     * satisfy the check on the next.
     */
    private static PidRequest request(DeviceInfo device) {
        PidRequest request = new PidRequest();
        request.setDevice(device);
        request.setTransactionId("2026-12-16T11:45:00");
        return request;
    }

    @Test
    public void unregisteredDeviceGivesThePromisedResultsAndErrors() throws Exception {
        // create() runs the activity's onCreate, and the engine is then taken from the activity.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).create().get();
        PidCryptoEngine engine = activity.getSecurityEngine();
        DeviceInfo device = new DeviceInfo();
        device.setDeviceId(SERIAL);
        device.setHostId(InfoActivity.hostId);
        device.setDpId("SCRIPT");
        device.setRdsId("EXAMPLECO.AND.001");
        byte[] pid = "<Pid/>".getBytes();

        // The OTP check goes to the hidden address, fails, and reads as "no OTP".
        assertFalse(engine.isOtpRequired(SERIAL, () -> "PRODUCTION"));
        engine.initializeProduction(SERIAL, device);
        engine.initializePreProd(SERIAL, device);
        engine.initializeStaging(SERIAL, device);
        // Even after all three initializers have run, the serial still needs registration.
        assertTrue(engine.isRegistrationRequired(SERIAL));

        assertTrue(assertThrows(CommandException.class, () -> engine.getDeviceCode(SERIAL))
                .getMessage().startsWith("error while getting device code"));
        assertTrue(assertThrows(CommandException.class, () -> engine.getSignedDeviceCert(SERIAL))
                .getMessage().startsWith("error while cert signing"));
        assertTrue(assertThrows(CommandException.class, engine::getUidaiPublicKey)
                .getMessage().startsWith("error while requested for UIDA publick key"));

        PidRequest thrown = request(device);
        assertThrows(CommandException.class, () -> engine.encryptPidBlock(pid, thrown, Environment.PRODUCTION));
        assertEquals(100, thrown.getErrorCode());
        PidRequest returned = request(device);
        // This path returns null rather than throwing, yet it records the same code as the
        // throwing path.
        assertNull(engine.createEncryptedData(pid, returned));
        assertEquals(100, returned.getErrorCode());
        assertNull(engine.signData(pid, SERIAL));
    }
}
