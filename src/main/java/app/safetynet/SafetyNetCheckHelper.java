/*
 * Runs a SafetyNet attestation and records in shared preferences whether the device passed.
 * runSafetyNetCheck either returns early on a cached pass or sends a fresh random nonce to the
 * attest API. It then blocks on a one-permit semaphore until the success or failure listener
 * releases it. The success listener verifies the JWS signature chain and stores the decoded
 * payload in safetyNetJws. isResponseValid then checks that payload against the sent nonce, the
 * app package and both integrity flags. The check is synchronized because the nonce and
 * safetyNetJws fields are shared between these steps.
 */
package app.safetynet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import core.data.prefs.SharedPrefs;

import rdm.client.lib.core.exception.CommandException;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

import in.goi.UIDAI.DALLAVAN.InfoActivity;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.bouncycastle.asn1.x509.GeneralName;

/**
 * This class provide methods to run the SafetyNet api.
 *
 */
@SuppressLint("LongLogTag")
public class SafetyNetCheckHelper {

    private static final String TAG = "com.example.helper.SafetyNetCheckHelper";
    private static final String SHARED_PREF_NAME = "rd.service.shared.pref";
    /**
     * Caches the last outcome; only a stored true lets a non-forced run skip the API.
     */
    private static final String KEY_SAFETY_NET_CHECK_STATUS = "isSafetyNetCheckPassed";

    private String nonce = null;
    private String safetyNetJws = null;
    private final Context context;
    private final SharedPrefs sharedPrefs;
    private final String apiKey;
    /**
     * Starts with one permit; runSafetyNetCheck drains it before calling attest so that its
     * acquire waits for a listener.
     */
    private final Semaphore semaphore = new Semaphore(1);
    private final OnSuccessListener<SafetyNetApi.AttestationResponse> successCallback = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {

        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse response) {

            try {

                Log.i(TAG, "onSuccess() method called");
                String resultString = response.getJwsResult();
                // A null JWS becomes "{}", which parses to an empty response and therefore fails
                // validation. If decoding or verification throws, safetyNetJws is left unchanged,
                // and the catch still releases the semaphore so the waiting check does not hang.
                safetyNetJws = resultString == null ? "{}" : new String(SafetyNetCheckHelper.decodeJwsPayload(resultString));
                Log.d(TAG, "SafetyNet API response : " + safetyNetJws);
                semaphore.release();
            } catch (Throwable e) {

                Log.e(TAG, e.getMessage(), e);
                semaphore.release();
            }
        }
    };

    private final OnFailureListener failureCallback = new OnFailureListener() {

        @Override
        public void onFailure(Exception e) {

            Log.i(TAG, "onFailure() method called");
            String errorString;
            // The failure is only logged and safetyNetJws is not set; releasing the semaphore lets
            // the waiting check go on to validation.
            if (e instanceof ApiException) {

                ApiException apiException = (ApiException) e;
                errorString = "Error code : " + CommonStatusCodes.getStatusCodeString(apiException.getStatusCode())
                        + " Error message : " + apiException.getStatusMessage();
            } else {

                errorString = "Unknown error : " + e.getMessage();
            }

            Log.i(TAG, errorString);
            semaphore.release();
        }
    };

    /**
     * The key is passed unchanged to attest as the API key. context must be an InfoActivity
     * because runSafetyNetCheck casts it when registering listeners.
     */
    public SafetyNetCheckHelper(final Context context, final String key) {

        this.context = context;
        sharedPrefs = new SharedPrefs(context, SHARED_PREF_NAME);
        apiKey = key;
    }

    /*
     * This method decodes a jws encoded JSON Web Signature and returns the data field (payload) as a byte array.
     *
     * @param jwsStr
     * @return payload of the JSON Web Signature, returned as a byte array
     * @throws GeneralSecurityException when the attestation service did not sign it
     */
    private static byte[] decodeJwsPayload(final String jwsStr) throws GeneralSecurityException, JSONException {

        // Split the jws into its three delimited parts.
        String[] parts = jwsStr.split("[.]");
        // split takes a regex, so "[.]" matches a literal dot, and "h.p.s" yields three parts. Any
        // other count returns null, and new String(null) in the success listener then throws.
        if (parts.length != 3) {

            System.err.println("Failure: Illegal JWS signature format. The JWS consists of "
                    + parts.length + " parts instead of 3.");
            return null;
        }
        // Verification runs before decoding, so an unverified payload is never returned.
        verifyJwsSignature(parts);
        // The second part (index 1) is the base64 url safe encoded payload we want.
        return Base64.decode(parts[1], Base64.URL_SAFE);
    }

    /*
     * This method checks that the attestation service signed the JWS: the header's x5c chain must
     * lead to a trusted root, its first certificate must be issued to attest.android.com, and that
     * certificate's key must verify the signature (RS256) over the header and payload.
     *
     * @param parts header, payload and signature of the JWS
     * @throws GeneralSecurityException when any of these checks fails
     */
    private static void verifyJwsSignature(final String[] parts) throws GeneralSecurityException, JSONException {

        // The header's x5c array holds standard Base64 DER certificates, leaf first, which are
        // parsed in order into the chain.
        JSONArray x5c = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE))).getJSONArray("x5c");
        X509Certificate[] chain = new X509Certificate[x5c.length()];
        for (int i = 0; i < chain.length; i++) {

            chain[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted roots, and
        // checkServerTrusted throws CertificateException if the chain does not lead to one of
        // them.
        trustManagerFactory.init((KeyStore) null);
        ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).checkServerTrusted(chain, "RSA");
        Collection<List<?>> names = chain[0].getSubjectAlternativeNames();
        // getSubjectAlternativeNames returns each entry as a two-element list of type and value,
        // so this compares against [dNSName, attest.android.com]. List.equals matches element by
        // element, including the autoboxed integer type.
        if (names == null || !names.contains(Arrays.asList(GeneralName.dNSName, "attest.android.com"))) {

            throw new CertificateException("Attestation certificate is not issued to attest.android.com");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(chain[0]);
        // The signed input is the header and payload exactly as received, joined by a dot, not
        // their decoded contents.
        signature.update((parts[0] + "." + parts[1]).getBytes());
        if (!signature.verify(Base64.decode(parts[2], Base64.URL_SAFE))) {

            throw new SignatureException("Attestation signature does not verify");
        }
    }

    /**
     * This method generates the nonce.
     *
     * @return nonce
     */
    private byte[] generateNonce() {

        // 16 random bytes; the caller Base64-encodes them into the nonce field for later
        // comparison.
        Random random = new SecureRandom();
        byte nonceBytes[] = new byte[16];
        random.nextBytes(nonceBytes);

        return nonceBytes;
    }

    /**
     * This method validate safetyNet Api response for nonce, packageName and two boolean value (ctsProfileMatch, basicIntegrity)
     *
     * @param response response which we are getting from safetyNet API
     * @return whether response is valid or not
     */
    private boolean isResponseValid(String response) {

        String errorMessage = null;
        // Null or blank responses fail without parsing.
        if (PidUtility.trimmedLength(response) == 0) {

            errorMessage = "Response from safetyNet API is null";
        } else {

            SafetyNetResponse parsedResponse = parseResponse(response);
            String applicationPackageName = context.getApplicationContext().getPackageName();
            // Checks run in order: package name, then nonce, then both integrity flags. The nonces
            // are compared as decoded bytes, so a formatting difference such as the trailing line
            // break that Base64.DEFAULT adds to the sent nonce does not cause a mismatch.
            if (
                    parsedResponse.getPackageName() == null || !parsedResponse.getPackageName().equals(applicationPackageName)
            ) {

                errorMessage = "SafetyNetAPI response package and application package name are not getting matched. "
                        + "response packageName : " + parsedResponse.getPackageName();
            } else if (
                    parsedResponse.getNonce() == null
                            || !Arrays.equals(
                            Base64.decode(nonce, Base64.DEFAULT),
                            Base64.decode(parsedResponse.getNonce(), Base64.DEFAULT)
                    )) {

                errorMessage = "SafetyNetAPI response nonce and sent nonce are not getting matched. Sent nonce : " + nonce;
            } else {

                // Absent flags stay false in SafetyNetResponse, so a payload missing either one
                // fails.
                return parsedResponse.isCtsProfileMatch()
                        && parsedResponse.isBasicIntegrity();
            }
        }

        Log.i(TAG, errorMessage);
        return false;
    }

    /**
     * @param response response which we are getting from safetyNet API
     * @return SafetyNetResponse instance which will have the value for packageName, nonce, ctsProfileMatch, basicIntegrity
     */
    private SafetyNetResponse parseResponse(String response) {

        // A malformed payload is logged and leaves an empty response, whose null package name
        // fails validation.
        SafetyNetResponse parsedResponse = new SafetyNetResponse();
        try {

            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("nonce")) {

                parsedResponse.setNonce(jsonResponse.getString("nonce"));
            }

            if (jsonResponse.has("apkPackageName")) {

                parsedResponse.setPackageName(jsonResponse.getString("apkPackageName"));
            }

            if (jsonResponse.has("ctsProfileMatch")) {

                parsedResponse.setCtsProfileMatch(jsonResponse.getBoolean("ctsProfileMatch"));
            }

            if (jsonResponse.has("basicIntegrity")) {

                parsedResponse.setBasicIntegrity(jsonResponse.getBoolean("basicIntegrity"));
            }
        } catch (JSONException e) {

            Log.e(TAG, e.getMessage(), e);
        }

        return parsedResponse;
    }

    /**
     * This method runs the safetyNet check.
     *
     * @param isForceSafetyNetCheckRequired is to represents whether force check is required or not if the status is already stored in the shared preferences
     * @throws CommandException
     */
    public synchronized void runSafetyNetCheck(boolean isForceSafetyNetCheckRequired) throws CommandException {

        // Must not run on the main thread: the listeners are registered with the activity and
        // delivered there, so blocking in acquire on that thread would wait forever.
        Log.i(TAG, "safetyNetCheck() method called. isForceSafetyNetCheckRequired : " + isForceSafetyNetCheckRequired);
        try {

            boolean isSafetyNetCheckPassed;
            if (!isForceSafetyNetCheckRequired) {

                isSafetyNetCheckPassed = sharedPrefs.getBoolean(KEY_SAFETY_NET_CHECK_STATUS);
                Log.i(TAG, "SafetyNetCheck status from sharedpref : " + isSafetyNetCheckPassed);
                if (isSafetyNetCheckPassed) {

                    Log.i(TAG, "SafetyNetCheckPassed staus already found in sharedPref so we are not checking it again");
                    return;
                }
            }

            Log.i(TAG, "Calling safetyNet API");
            byte[] nonceData = generateNonce();
            nonce = Base64.encodeToString(nonceData, Base64.DEFAULT);
            SafetyNetClient safetyNetClient = SafetyNet.getClient(context);
            // Zeroing the permits makes the acquire below wait for a listener, and the release
            // right after restores the single permit for the next run.
            semaphore.drainPermits();
            safetyNetClient.attest(nonceData, apiKey)
                    .addOnSuccessListener(((InfoActivity) context), successCallback)
                    .addOnFailureListener(((InfoActivity) context), failureCallback);
            // Blocks until one of the callbacks releases the semaphore.
            semaphore.acquire();
            semaphore.release();
            isSafetyNetCheckPassed = isResponseValid(safetyNetJws);
            Log.i(TAG, "isSafetyNetCheckPassed : " + isSafetyNetCheckPassed);
            if (!isSafetyNetCheckPassed) {

                // A failed check clears any cached pass, so the next non-forced run calls the API
                // again.
                sharedPrefs.putBoolean(KEY_SAFETY_NET_CHECK_STATUS, false);
                throw new CommandException("SafetyNet check failed. Please try after connecting to internet");
            } else {

                Log.i(TAG, "SafetyNetChecked passed so we are storing the status in the shared preferences");
                sharedPrefs.putBoolean(KEY_SAFETY_NET_CHECK_STATUS, true);
            }
        } catch (CommandException ce) {

            // CommandException is rethrown as is, because the preference was already set before it
            // was thrown.
            Log.e(TAG, ce.getMessage(), ce);
            throw ce;
        } catch (Throwable e) {

            // Any other error, such as an interruption in acquire or a context that is not an
            // InfoActivity, records a failure and surfaces as the same CommandException.
            Log.e(TAG, e.getMessage(), e);
            sharedPrefs.putBoolean(KEY_SAFETY_NET_CHECK_STATUS, false);
            throw new CommandException("SafetyNet check failed. Please try after connecting to internet");
        }
    }

    /**
     * Object representing response from safetyNet Api
     */
    static class SafetyNetResponse {

        /**
         * These fields stay null or false when the payload omits the matching key, which
         * isResponseValid treats as a failure.
         */
        private String nonce;
        private String packageName;
        private boolean ctsProfileMatch;
        private boolean basicIntegrity;

        public String getNonce() {

            return nonce;
        }

        public String getPackageName() {

            return packageName;
        }

        public boolean isBasicIntegrity() {

            return basicIntegrity;
        }

        public boolean isCtsProfileMatch() {

            return ctsProfileMatch;
        }

        public void setBasicIntegrity(boolean basicIntegrity) {

            this.basicIntegrity = basicIntegrity;
        }

        public void setNonce(String nonce) {

            this.nonce = nonce;
        }

        public void setPackageName(String packageName) {

            this.packageName = packageName;
        }

        public void setCtsProfileMatch(boolean ctsProfileMatch) {

            this.ctsProfileMatch = ctsProfileMatch;
        }

    }
}
