/*
 * Tests SafetyNetCheckHelper under Robolectric in four situations: a stored pass, a forced check
 * that fails, the broadcast that makes InfoActivity run that check, and the success callback given
 * a locally signed attestation. Before each test, isSafetyNetCheckPassed is set to true in the
 * rd.service.shared.pref preferences, so any false read afterwards was written by the code under
 * test. The attestation test reaches the helper's nonce, semaphore, successCallback, safetyNetJws
 * and isResponseValid by reflection. It sets the JSSE trust-store system properties only around
 * the callback.
 */
package app.safetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Semaphore;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import in.goi.UIDAI.DALLAVAN.InfoActivity;
import rdm.client.lib.core.device.command.CommandFixture;
import rdm.client.lib.core.exception.CommandException;

@RunWith(RobolectricTestRunner.class)
public class SafetyNetCheckHelperTest {

    /**
     * After every test, CommandFixture idles the background loopers so work queued during the test
     * is run before the next one.
     */
    @After
    public void idleBackgroundLoopers() {
        CommandFixture.idleBackgroundLoopers();
    }

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void storedPass() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("rd.service.shared.pref", Context.MODE_PRIVATE);
        // commit writes synchronously, unlike apply, so the stored true is in place before the
        // test body runs.
        prefs.edit().putBoolean("isSafetyNetCheckPassed", true).commit();
    }

    @Test
    public void storedPassSkipsTheApi() throws Exception {
        new SafetyNetCheckHelper(app, "api-key").runSafetyNetCheck(false);

        assertTrue(prefs.getBoolean("isSafetyNetCheckPassed", false));
    }

    @Test
    public void forcedCheckFailsAndStoresFalse() {
        // The helper is built from a started InfoActivity's application context, which is also
        // what the broadcast test relies on.
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        SafetyNetCheckHelper helper = new SafetyNetCheckHelper(activity.getApplicationContext(), "api-key");
        // A second run must end as the first does.
        for (int run = 0; run < 2; run++) {
            // assertThrows returns the thrown exception, which lets its message prefix be checked
            // on each of the two runs.
            assertTrue(assertThrows(CommandException.class, () -> helper.runSafetyNetCheck(true)).getMessage()
                    .startsWith("SafetyNet check failed."));
        }
        // The default here is true, so a missing key would fail this assertion; false must have
        // been written by the check.
        assertFalse(prefs.getBoolean("isSafetyNetCheckPassed", true));
    }

    @Test
    public void safetyNetNoticeRunsTheForcedCheck() {
        // Starting InfoActivity is what puts a receiver in place for the SAFETYNET_INTENT
        // broadcast sent below.
        Robolectric.buildActivity(InfoActivity.class).setup();

        // The notice runs the forced check, which ends and stores false.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("SAFETYNET_INTENT").putExtra("MESSAGE", "check"));
        // LocalBroadcastManager delivers through the main looper, which Robolectric keeps paused.
        // Idling it runs the receiver and the check before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("isSafetyNetCheckPassed", true));
    }

    /**
     * Play Services hands the helper the service's answer: a JWS whose x5c chain leads to a
     * trusted root (here one the test trusts) and names attest.android.com, with a URL-safe
     * payload for this app and the nonce sent.
     */
    @Test
    public void aSignedAttestationForThisAppPasses() throws Exception {
        // Two 2048-bit RSA pairs are made: a self-signed root, and a leaf that the root issues
        // with attest.android.com as its DNS subject alternative name.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair rootKey = generator.generateKeyPair();
        KeyPair leafKey = generator.generateKeyPair();
        X509Certificate root = certificate("CN=Test Root", rootKey, rootKey, null);
        X509Certificate leaf = certificate("CN=attest.android.com", leafKey, rootKey, "attest.android.com");
        // The root goes into an empty PKCS12 store saved with the password changeit. The same
        // path, type and password are later given through the javax.net.ssl.trustStore properties.
        File trustStore = File.createTempFile("trust", ".p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("root", root);
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "changeit".toCharArray());
        }
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        // Header and payload are base64url without padding, as JWS compact form uses, while the
        // x5c entry holds the leaf's DER encoding in standard Base64.
        String header = url.encodeToString(("{\"alg\":\"RS256\",\"x5c\":[\""
                + Base64.getEncoder().encodeToString(leaf.getEncoded()) + "\"]}").getBytes(StandardCharsets.UTF_8));
        // The advice's '?' puts the URL-safe alphabet's own characters into the payload.
        String payload = url.encodeToString(("{\"nonce\":\"c2FmZXR5LW5ldC1ub25jZQ==\",\"apkPackageName\":\""
                + app.getPackageName() + "\",\"ctsProfileMatch\":true,\"basicIntegrity\":true,"
                + "\"advice\":\"LOCK_BOOTLOADER?\"}").getBytes(StandardCharsets.UTF_8));
        // Guards the fixture itself: without a '-' or '_' in the payload, a decoder limited to the
        // standard alphabet would pass as well.
        assertTrue(payload, payload.contains("-") || payload.contains("_"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(leafKey.getPrivate());
        // RS256 is SHA256withRSA over the text header.payload, signed with the leaf's private key
        // so that the x5c certificate verifies it.
        signature.update((header + "." + payload).getBytes(StandardCharsets.UTF_8));
        String jws = header + "." + payload + "." + url.encodeToString(signature.sign());

        SafetyNetCheckHelper helper = new SafetyNetCheckHelper(app, "api-key");
        // The nonce field is set to the same value the payload carries, so the nonce comparison
        // matches.
        ReflectionHelpers.setField(helper, "nonce", "c2FmZXR5LW5ldC1ub25jZQ==");
        Semaphore semaphore = ReflectionHelpers.getField(helper, "semaphore");
        // Draining leaves zero permits, so the single permit counted afterwards must have been
        // released by the callback.
        semaphore.drainPermits();
        SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse() {
            @Override
            public String getJwsResult() {
                return jws;
            }
        };
        // The success listener is taken from the helper and called directly, so no Play Services
        // task is involved.
        OnSuccessListener<SafetyNetApi.AttestationResponse> callback = ReflectionHelpers.getField(helper, "successCallback");
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The properties are cleared in finally, so even a throwing callback leaves no trust-store
        // settings behind for later tests in the same JVM.
        try {
            callback.onSuccess(response);
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStoreType");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }

        assertEquals(1, semaphore.availablePermits());
        // safetyNetJws holds the decoded text the callback kept, and isResponseValid is called on
        // it through reflection.
        String decoded = ReflectionHelpers.getField(helper, "safetyNetJws");
        assertTrue(decoded, ReflectionHelpers.callInstanceMethod(helper, "isResponseValid",
                ReflectionHelpers.ClassParameter.from(String.class, decoded)));
    }

    /**
     * Builds an X.509 v3 certificate for key's public half, signed with issuer's private key. The
     * issuer name is the subject when key and issuer are the same pair, and otherwise always
     * CN=Test Root, so it names the right issuer only for certificates the root signs. A non-null
     * host adds a non-critical DNS subject alternative name.
     */
    private static X509Certificate certificate(String subject, KeyPair key, KeyPair issuer, String host) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // nanoTime gives the root and the leaf different serial numbers.
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(new X500Principal(key == issuer ? subject : "CN=Test Root"));
        generator.setSubjectDN(new X500Principal(subject));
        // 86400000 ms is one day, so the certificate is valid from a day back to a day ahead and a
        // small clock offset cannot make it not yet valid.
        generator.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(key.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        if (host != null) {
            generator.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
        }
        return generator.generate(issuer.getPrivate());
    }
}
