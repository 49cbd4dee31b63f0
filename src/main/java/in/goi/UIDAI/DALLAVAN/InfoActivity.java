/*
 * Runs a screen that connects to a bonded Bluetooth fingerprint reader, registers the device with
 * a device registry when needed, and hands device and service XML back to its caller as the
 * activity result. onCreate builds a waiting dialog and, with Bluetooth on, creates the shared
 * FingerprintScanner and connects; otherwise the answer to the enable request, in
 * onActivityResult, does so. Scanner callbacks then drive the flow: onConnected sends two raw
 * commands, onMatchData sets the serial and initializes the engine, and onRecord either asks for
 * an OTP handled by RegistrationTask or fetches device code and certificate and starts capture.
 * Several terminal callbacks build both XML strings, set RESULT_OK, release the reader and finish.
 */
package in.goi.UIDAI.DALLAVAN;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.xml.PidXmlGenerator;
import app.pid.security.PidSecurityProvider;
import app.pid.security.engine.PidCryptoEngine;
import app.pid.security.token.TokenSource;
import app.reader.FingerprintScanner;
import app.reader.ScannerListener;
import app.dallavan.client.DallaVanImpl;
import app.dallavan.model.DeviceInfo;
import app.safetynet.PidUtility;
import app.safetynet.SafetyNetCheckHelper;

import bluetooth.connection.SppConnectionBase;

import vendor.rd.service.registration.RegistrationResult;
import rdm.client.lib.core.exception.CommandException;
import rdm.core.service.DeviceRegistry;

import com.soldevia.rdm.security.impl.DeviceRegistryImpl;
import rdm.client.lib.core.app.context.AppContextHolder;
import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;

import org.bouncycastle.util.encoders.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dallavan.metsl.metslrdservice.R;

/**
 * Acts as the scanner's listener. The permission callback interface lets it receive the answer to
 * requestRuntimePermissions.
 */
public class InfoActivity extends AppCompatActivity implements ScannerListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * These static fields outlive finish() and keep their values until the next instance
     * overwrites them; dallaVanClient is also released when its screen is destroyed. The listener
     * classes reach dallaVanClient through its static field.
     */
    public static String deviceData;
    /**
     * Assigned together with screenClient in onCreate and createScannerAndConnect.
     * releaseCaptureDevice disconnects it and sets it to null, which later null checks rely on.
     */
    public static FingerprintScanner dallaVanClient;
    // The serial port profile, which the reader is reached by.
    private static final ParcelUuid SPP_UUID = new ParcelUuid(SppConnectionBase.SPP_UUID);
    // The client this screen made; dallaVanClient may already be a newer screen's.
    private FingerprintScanner screenClient;
     /**
      * Hold the last XML built by infoProvider. Each result-returning callback places them in the
      * DEVICE_INFO and RD_SERVICE_INFO extras.
      */
     String dallaVanInfo, deviceInfo;
    /**
     * Created once in onCreate. buildRegistrationRequest returns this same instance, and
     * onMatchData, onRecord and RegistrationTask each add fields to it.
     */
    DeviceInfo registrationRequest;
    /**
     * Written by onMatchData from the reader's reply. Because it is static, until then it holds
     * whatever an earlier screen stored, or null. That value is what buildRegistrationRequest
     * copies into the request.
     */
    public static String deviceSerial;
    /**
     * Takes the values "READY", "NOTREADY", "USED" and, from onPayload, "Ready".
     * buildServiceInfoXml and updateStatus read it.
     */
    public static String deviceState;
    /**
     * ANDROID_ID read in onCreate. It goes into both the registration request and the registry
     * parameters.
     */
    public static String hostId;
    /**
     * Written only by updateStatus.
     */
    String statusText;
    /**
     * Address of the bonded reader chosen by the search in connectBondedDevice or
     * createScannerAndConnect. It keeps its value when a later search finds no candidate.
     */
    String macAddress;
    /**
     * Created in onMatchData. RegistrationTask hands the same provider to isOtpRequired again.
     */
    TokenSource environmentProvider;
     /**
      * Written only by environmentProvider's getEnvironment. It stays null unless the engine calls
      * that method.
      */
     String environment;
    /**
     * Set, already trimmed, by OtpSubmitListener just before it starts RegistrationTask.
     */
    String otp;
    /**
     * PidXmlGenerator created in onCreate. It builds the device info, service info and error XML.
     */
    PidSecurityProvider infoProvider;
    Bundle extras;
    /**
     * Starts as the information dialog of onCreate. onRecord replaces it with the OTP dialog. The
     * listener classes, onWsqDone and onDestroy all reach whichever one is current.
     */
    AlertDialog dialog;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The device handed to connect. It stays null when no address is known.
     */
    BluetoothDevice bluetoothDevice;
    /**
     * RegistrationTask's status string, shared between doInBackground, its posted runnable and
     * onPostExecute.
     */
    String statusMessage;
    /**
     * Created lazily by getSecurityEngine, which updateStatus calls. onMatchData uses this field
     * directly, so it relies on an earlier updateStatus, as in onConnected, having created the
     * engine.
     */
    private PidCryptoEngine securityEngine;
    /**
     * Cleared in onCreate. The re-registration receivers set it.
     */
    public boolean reRegisterRequired;
    /**
     * Raised by safetyNetReceiver. Once true, onRecord skips everything after recording the build
     * version.
     */
    boolean safetyNetChecked = false;
    /**
     * Created in onCreate. RegistrationTask shows it in onPreExecute and closes it on its
     * outcomes.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered for SAFETYNET_INTENT. The flag is raised before the check runs, so later onRecord
     * calls stop early even if the check below throws.
     */
    private final BroadcastReceiver safetyNetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            safetyNetChecked = true;
            Log.i("InfoActivity", "safetyNetLocalBroadcastReceiver onReceive() method called");
            Log.i("InfoActivity", "safetyNetCheck onReceive() method called");
            try {
                // onCreate already builds the helper, so a new one is made only if the field is
                // null.
                if (null == safetyNetChecker) {
                    safetyNetChecker = new SafetyNetCheckHelper(context, getString(R.string.safety_net_api_key));
                }
                String message = intent.getStringExtra("MESSAGE");
                Log.i("InfoActivity", "SAFETYNET CHECK MESSAGE : " + message);
                safetyNetChecker.runSafetyNetCheck(true);
            } catch (Throwable e) {
                Log.e("InfoActivity", e.getMessage(), e);
            }
        }
    };
    /**
     * This only raises the flag. onRecord and RegistrationTask read it to take the OTP and
     * registration path even when isRegistrationRequired says the device needs no registration.
     */
    private final BroadcastReceiver reRegisterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("InfoActivity", "reRegistrationLocalBroadcastReceiver onReceive() method called");
            String reRegisterMessage = intent.getStringExtra("RE_REGISTER_MESSAGE");
            Log.i("InfoActivity", "Re-registration request received. Message : " + reRegisterMessage);
            reRegisterRequired = true;
        }
    };
    /**
     * Registered for SERVICE_UPGRADE_INTENT, as is intentReceiver, so that broadcast reaches both.
     * This one only logs and toasts, while intentReceiver also disconnects and finishes.
     */
    private final BroadcastReceiver upgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("InfoActivity", "appUpgradeLocalBroadcastReceiver onReceive() method called");
            String downloadURL = intent.getStringExtra("DOWNLOAD_URL");
            String upgradeVersion = intent.getStringExtra("UPGRADE_VERSION");
            Log.i("InfoActivity", "App upgrade request received. downloadURL : " + downloadURL + " :: upgradeVersion : " + upgradeVersion);
            Toast.makeText(context, "Update Available :: UpgradgeneratePidBlockXmle version : " + upgradeVersion, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * One receiver for several actions, registered with a separate filter per action in onResume.
     * The first five tests form an else-if chain and the last two are separate ifs; since an
     * action equals at most one of these strings, each broadcast still runs one branch.
     */
    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("RE_REGISTER_INTENT")) {
                Log.i("InfoActivity", "reRegistrationLocalBroadcastReceiver onReceive() method called");
                String reRegisterMessage = intent.getStringExtra("RE_REGISTER_MESSAGE");
                Log.i("InfoActivity", "Re-registration request received. Message : " + reRegisterMessage);
                reRegisterRequired = true;

            } else if (intent.getAction().equals("SERVICE_UPGRADE_INTENT")) {
                Log.i("InfoActivity", "appUpgradeLocalBroadcastReceiver onReceive() method called");
                String updateVersion = intent.getStringExtra("UPGRADE_VERSION");
                Log.i("InfoActivity", "App upgrade request received. upgradeVersion : " + updateVersion);
                Toast.makeText(context, "Upgrade is available. Upgrade version : " + updateVersion, Toast.LENGTH_LONG).show();
                // Disconnects without clearing the static field. If this screen still owns the
                // client, onDestroy's releaseCaptureDevice clears it.
                if (null != dallaVanClient) {
                    dallaVanClient.disconnect();
                }
                finish();
            } else if (intent.getAction().equals("DISPLAY_TO_USER_INTENT")) {
                Log.i("InfoActivity", "displayToUserBroadcastReceiver onReceive() method called");
                String displayToUserMessage = intent.getStringExtra("USER_MESSAGE");
                Log.i("InfoActivity", "message : " + displayToUserMessage);
                Toast.makeText(context, displayToUserMessage, Toast.LENGTH_LONG).show();

            } else if (intent.getAction().equals("DATE_SYNC_INTENT")) {
                Log.i("InfoActivity", "dateSyncBroadcastReceiver onReceive() method called");
                String dateSyncMessage = intent.getStringExtra("DATE_SYNC_MESSAGE");
                Log.i("InfoActivity", "date Sync message : " + dateSyncMessage);
                Toast.makeText(context, dateSyncMessage, Toast.LENGTH_LONG).show();

            } else if (intent.getAction().equals("INFORM_HOST_REMOVAL_INTENT")) {
                Log.i("InfoActivity", "InformHostRemoval onReceive() method called");
                String hostRemovalMessage = intent.getStringExtra("INFORM_HOST_REMOVAL_MESSAGE");
                Toast.makeText(context, hostRemovalMessage, Toast.LENGTH_LONG).show();
            }
            if (intent.getAction().equals("INFORM_DEVICE_REMOVAL_INTENT")) {
                Log.i("InfoActivity", "InformDeviceRemoval onReceive() method called");
                String deviceRemovalMessage = intent.getStringExtra("INFORM_DEVICE_REMOVAL_MESSAGE");
                Toast.makeText(context, deviceRemovalMessage, Toast.LENGTH_LONG).show();
            }
            if (intent.getAction().equals("INFORM_SUSPENSION_INTENT")) {
                Log.i("InfoActivity", "InformSuspension onReceive() method called");
                String deviceSuspensionMessage = intent.getStringExtra("INFORM_SUSPENSION_MESSAGE");
                Toast.makeText(context, deviceSuspensionMessage, Toast.LENGTH_LONG).show();
            }
        }
    };
    boolean otpRequired;
    private SafetyNetCheckHelper safetyNetChecker;
    boolean registrationRequired;

    /**
     * Disconnects and clears the static client. A second call, or a callback that checks for null
     * first, then leaves the link alone.
     */
    private void releaseCaptureDevice() {
        if (null != dallaVanClient) {
            dallaVanClient.disconnect();
            dallaVanClient = null;
        }
    }

    /**
     * Fills the request made in onCreate with a fixed compliance level, language, DP id and build
     * version, plus the static hostId and deviceSerial. It returns that same object. onRecord
     * later replaces the build version with the reader's reply.
     */
    private DeviceInfo buildRegistrationRequest() {
        registrationRequest.setComplianceLevel("L0");
        Log.i("InfoActivity", "DEVICE_COMPLIANCE_LEVEL: " + "L0");
        registrationRequest.setHostId(hostId);
        Log.i("InfoActivity", "host id: " + hostId);
        registrationRequest.setLanguage("EXAMPLEMAKER");
        Log.i("InfoActivity", "maker: " + "EXAMPLEMAKER");
        registrationRequest.setDpId("SCRIPT");
        Log.i("InfoActivity", "maker: " + "SCRIPT");
        registrationRequest.setBuildVersion("3.1");
        registrationRequest.setDeviceId(deviceSerial);
        return registrationRequest;
    }

    /**
     * Reports the device as USED. setResult has to come before finish for the caller to receive
     * the extras. The toast uses the application context, so it still shows after finish.
     */
    @Override
    public void onAcquireStart() {
        deviceState = "USED";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
        Toast.makeText(getApplicationContext(), "Move Finger Up", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancelled() {
        // This callback needs dallaVanClient to be non-null. releaseCaptureDevice below then
        // clears it.
        deviceState = "NOTREADY";
        dallaVanClient.disconnect();
        // deviceState is written first, because buildServiceInfoXml receives it as the state to
        // report.
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }

    @Override
    public void onWriteSuccess() {

    }

    @Override
    public void onAbort() {
        Toast.makeText(getApplicationContext(), "Move Finger Down", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLatentFingerprint(String message) {

    }

    @Override
    public void onWriteFailed() {

    }

    @Override
    public void onDataReceived(byte[] bytes) {

    }

    @Override
    public void onVerified() {

    }

    @Override
    public void onNotify() {

    }

    @Override
    public void onFingerRemoved() {
        Toast.makeText(getApplicationContext(), "Finger is too Moist", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCardError() {

    }


    @Override
    public void onDeviceReady() {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onPending() {
        Toast.makeText(getApplicationContext(), "Improper Voltage", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFault() {

    }

    @Override
    public void onRawResponse(byte[] bytes) {
        // A one-byte "g" reply means charging. Any other reply is shown as its byte values: bytes
        // {87} become "[87]", then "87", giving "Battery  87%". Two bytes {1, 2} show "1, 2%".
        // Values above 127 appear negative, since Java bytes are signed.
        String s = new String(bytes);
        if (s.equals("g")) {
            Toast.makeText(getApplicationContext(), "Battery is Charging ", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "Battery  " + Arrays.toString(bytes).replace("[", "").replace("]", "") + "%", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the same result as onAcquireStart, without the toast.
     */
    @Override
    public void onCaptureStatus() {
        deviceState = "USED";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }

    /**
     * Also the activity's own onStop, so it calls through to the superclass as the framework
     * requires.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCaptureStopped() {

    }

    /**
     * Also makes sure securityEngine exists. NOTREADY and USED both give the error PID XML with
     * code "100", and READY gives "ready". Any other state, such as "Ready" from onPayload, leaves
     * statusText as it was. deviceState must be non-null here, since equals is called on it.
     */
    public void updateStatus() {
        securityEngine = getSecurityEngine();
        if (deviceState.equals("NOTREADY")) {
            statusText = infoProvider.buildErrorPidXml("100");
        } else if (deviceState.equals("USED")) {
            statusText = infoProvider.buildErrorPidXml("100");
        } else if (deviceState.equals("READY")) {
            statusText = "ready";
        }
    }

    /**
     * Asks for the whole list every time, whatever checkPermission says. The check's result is
     * only printed.
     */
    public void requestRuntimePermissions() {
        int checkPermission = ContextCompat.checkSelfPermission(InfoActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        // Request code 123 must match the test in onRequestPermissionsResult, where the answer
        // arrives.
        ActivityCompat.requestPermissions(
                InfoActivity.this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.BLUETOOTH_PRIVILEGED
                },
                123
        );
        System.out.println("check permission :" + checkPermission);
    }

    @Override
    public void onQuality(int signalBars) {

    }

    @Override
    public void onScanMessage(String status) {
        // Any scan message marks the device not ready, and the text itself is ignored.
        deviceState = "NOTREADY";
    }


    /**
     * The loop replaces the map on every pass, so the chosen address is the last bonded device in
     * the set's iteration order that may be the reader: a device that lists its services without
     * the serial port profile, such as headphones, is passed over.
     */
    public void connectBondedDevice() {
        Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
        if (bluetoothDevices.size() > 0) {
            Map<String, String> bondedReader = null;
            for (BluetoothDevice device : bluetoothDevices) {
                // Kept as candidates are a device whose UUIDs are not cached (getUuids returns
                // null) and a device that lists the serial port profile.
                if (device.getUuids() != null && !Arrays.asList(device.getUuids()).contains(SPP_UUID)) {
                    continue;
                }
                bondedReader = new HashMap<>();
                bondedReader.put("mac", device.getAddress());
            }
            if (bondedReader != null) {
                macAddress = bondedReader.get("mac");
            }
        }
        // With no bonded reader, macAddress keeps any earlier value. When it is still null, only
        // the toast is shown (Bluetooth is on here), and connect below receives whatever
        // bluetoothDevice currently holds.
        if (macAddress != null) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        } else {
            Toast.makeText(getApplicationContext(), "Please Pair the Bluetooth Device", Toast.LENGTH_LONG).show();
        }

        // After releaseCaptureDevice the field is null and no connection is attempted.
        if (null != dallaVanClient) {
            dallaVanClient.connect(bluetoothDevice, this);
        }
    }

    /**
     * Runs the same bonded-reader search as connectBondedDevice, but first creates a fresh client.
     * onActivityResult calls it after the Bluetooth enable request. Its toast asks to enable
     * Bluetooth rather than to pair.
     */
    public void createScannerAndConnect() {
        // The new client becomes both the shared static client and the one this screen owns, which
        // onDestroy compares against.
        dallaVanClient = screenClient = new FingerprintScanner();
        Set<BluetoothDevice> bluetoothDevices = bluetoothAdapter.getBondedDevices();
        if (bluetoothDevices.size() > 0) {
            Map<String, String> bondedReader = null;
            for (BluetoothDevice device : bluetoothDevices) {
                if (device.getUuids() != null && !Arrays.asList(device.getUuids()).contains(SPP_UUID)) {
                    continue;
                }
                bondedReader = new HashMap<>();
                bondedReader.put("mac", device.getAddress());
            }
            if (bondedReader != null) {
                macAddress = bondedReader.get("mac");
            }
        }
        if (macAddress != null) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        } else {
            Toast.makeText(getApplicationContext(), "Please Enable Bluetooth", Toast.LENGTH_LONG).show();
        }

        if (null != dallaVanClient) {
            dallaVanClient.connect(bluetoothDevice, this);
        }
    }


    @Override
    public void onSensorReady() {
    }

    /**
     * Returns the 32-byte SHA-256 digest of data. If the algorithm is unavailable it returns null,
     * since the exception is only logged. reset on a freshly obtained digest has no effect.
     */
    public byte[] sha256(byte[] data) {
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            digest = md.digest(data);
        } catch (GeneralSecurityException ex) {
            Log.e("InfoActivity", ex.getMessage(), ex);
        }
        return digest;
    }

    @Override
    public void onAck() {
    }



    /**
     * The 32-byte SHA-256 of the input, encoded as Base64. RegistrationTask passes
     * deviceSerial.getBytes(), which uses the default charset.
     */
    public String computeIdHash(final byte[] data) {
        // 32 digest bytes give 44 Base64 characters: ten 3-byte groups make 40, and the last 2
        // bytes make 4, ending in one '=' pad.
        return new String(Base64.encode(this.sha256(data)));
    }


    /**
     * Sleeps on the calling thread: 500 ms, then 1000 ms between the two raw commands, then 500
     * ms. That is 2 seconds in all before the status is computed.
     */
    @Override
    public void onConnected() {
        try {
            deviceState = "READY";
            Thread.sleep(500L);
            // Raw command sequences sent to the scanner over Bluetooth
            byte[] info = {27, 83, 114};
            dallaVanClient.sendRaw(info);

            // Rebuilds the request with the current hostId and deviceSerial, between the two
            // commands.
            registrationRequest = this.buildRegistrationRequest();

            Thread.sleep(1000L);
            byte[] command = {27, 83, 118};
            dallaVanClient.sendRaw(command);
            Thread.sleep(500L);
            // deviceState is READY at this point, so statusText becomes "ready". This call also
            // creates securityEngine for the callbacks that use the field directly.
            updateStatus();
            Log.i("InfoActivity", "INFO Request..");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAck2() {
        Toast.makeText(getApplicationContext(), "Internal FP Module Error", Toast.LENGTH_LONG).show();
    }

    /**
     * Creates the engine once per activity instance; later calls return the same one.
     */
    public PidCryptoEngine getSecurityEngine() {
        if (securityEngine == null) {
            securityEngine = new DallaVanImpl(getApplicationContext());
        }
        return securityEngine;
    }

    /**
     * Also called by onRecord when the device code or certificate cannot be read. The caller then
     * receives NOTREADY XML and the screen finishes.
     */
    @Override
    public void onDisconnected() {
        deviceState = "NOTREADY";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }

    @Override
    public void onTrackData(String report) {

    }

    @Override
    public void onConnectionError(int code, String message) {

    }

    @Override
    public void onLock() {
        Toast.makeText(getApplicationContext(), "Finger Print Timeout", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRecalibrate() {
        Toast.makeText(getApplicationContext(), "Verification Failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMatchData(byte[] matchData) {
        // The reply, decoded with the default charset, becomes the serial used as the engine key
        // and, in RegistrationTask, as the source of the id hash.
        deviceSerial = new String(matchData);
        registrationRequest.setDeviceId(deviceSerial);
        registrationRequest.setDpId("SCRIPT");
        registrationRequest.setModelId("EXAMPLECO.EXAMPLEMAKER");
        registrationRequest.setRdsId("EXAMPLECO.AND.001");
        registrationRequest.setRdsVer("1.0.2");
        // getEnvironment also writes the environment field. environment is set only when
        // isOtpRequired calls getEnvironment. If it never does, environment stays null and the else
        // branch below runs.
        environmentProvider = new TokenSource() {
            @Override
            public String getEnvironment() {
                environment = String.valueOf(Environment.PRODUCTION);
                return environment;}
        };
        try {
            // Uses the field directly, so securityEngine must already exist. onConnected's
            // updateStatus provides it.
            otpRequired = securityEngine.isOtpRequired(deviceSerial, environmentProvider);
            if (environment == String.valueOf(Environment.PRODUCTION)) {
                securityEngine.initializeProduction(deviceSerial, registrationRequest);
            } else if (environment == String.valueOf(Environment.PRE_PROD)) {
                securityEngine.initializePreProd(deviceSerial, registrationRequest);
            } else {
                securityEngine.initializeStaging(deviceSerial, registrationRequest);
            }

        } catch (CommandException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBlink() {
        Toast.makeText(getApplicationContext(), "Move Finger Left", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTemplate(byte[] bytes) {

    }

    /**
     * Unlike the other result callbacks, it leaves deviceState unchanged and first dismisses the
     * current dialog. dialog is non-null from onCreate onward.
     */
    @Override
    public void onWsqDone() {
        try {
            // Waits 200 ms on the calling thread. An interrupt only ends the wait early; the
            // result is still built.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        dialog.dismiss();
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }


    @Override
    public void onCardApdu(byte[] bytes) {

    }

    @Override
    public void onRecord(byte[] result) {
        deviceData = new String(result);
        // The reader's reply replaces the build version "3.1" set by buildRegistrationRequest.
        // This step runs on every call, even once safetyNetChecked is raised.
        registrationRequest.setBuildVersion(deviceData);
        if (!safetyNetChecked) {
            // Reset first, so an exception from isRegistrationRequired leaves the device on the path
            // that reads dc and mc unless re-registration was requested.
            registrationRequired = false;
            updateStatus();
            try {
                registrationRequired = securityEngine.isRegistrationRequired(registrationRequest.getDeviceId());
            } catch (CommandException e) {
                e.printStackTrace();
            }
            String dc = null;
            String mc = null;
            // Example: a device the engine reports as registered, with no RE_REGISTER_INTENT seen,
            // takes the else branch. The same device after that broadcast gets the OTP dialog
            // instead.
            if (registrationRequired || reRegisterRequired) {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                View dialogView = layoutInflater.inflate(R.layout.layout_resetstandalone, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.InvitationDialog);
                // Null listeners here. DialogShowListener puts its own listeners on the buttons
                // after show, so a click runs those instead of closing the dialog.
                builder.setPositiveButton("Yes", null);
                builder.setNegativeButton("Cancel", null);
                // The dialog shown so far (the one built in onCreate) goes, and this OTP dialog
                // replaces it in the dialog field for onWsqDone, onDestroy and the listeners.
                dialog.dismiss();
                dialog = builder.create();
                dialog.setView(dialogView);
                dialog.setMessage("Please Enter Your OTP ");
                final EditText text = dialogView.findViewById(R.id.etdrname);
                text.setHint("Enter OTP Here");
                text.setCursorVisible(true);
                text.requestFocus();
                // Forces the soft keyboard up for the OTP field.
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                dialog.setOnShowListener(new DialogShowListener(this, text));
                dialog.show();

            } else {

                // When the engine cannot give dc or mc, the device is reported not ready and no
                // capture starts.
                try {
                    dc = securityEngine.getDeviceCode(registrationRequest.getDeviceId());
                } catch (CommandException e) {
                    e.printStackTrace();
                    onDisconnected();
                    return;
                }
                // dc is stored before mc is requested. A failure on mc still ends the screen
                // through onDisconnected, with dc already in the request.
                registrationRequest.setDeviceCode(dc);

                Log.i("EXAMPLECO-Debug", "dc:::" + dc);

                try {
                    mc = securityEngine.getSignedDeviceCert(registrationRequest.getDeviceId());
                } catch (CommandException e) {
                    e.printStackTrace();
                    onDisconnected();
                    return;
                }
                registrationRequest.setDeviceCert(mc);

                Log.i("InfoActivity", "Mc: " + mc);

                // These repeat onMatchData's values, so the request holds them even if that
                // callback did not run.
                registrationRequest.setModelId("EXAMPLECO.EXAMPLEMAKER");
                registrationRequest.setRdsId("EXAMPLECO.AND.001");
                registrationRequest.setRdsVer("1.0.2");

                // Capture starts only after dc and mc are in the request, so later result
                // callbacks hand a request holding both to buildDeviceInfoXml.
                if (null != dallaVanClient) {
                    dallaVanClient.startCapture();
                }
            }
        }
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onStatusCode(int status) {

    }

    @Override
    public void onImage(byte[] bytes) {

    }

    @Override
    public void onHold() {
    }

    @Override
    public void onCapture() {
        deviceState = "USED";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
        // Shown after finish, through the application context.
        Toast.makeText(getApplicationContext(), "Press Finger Hard", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFingerDetected() {
        Toast.makeText(getApplicationContext(), "High Head Temperature", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onChecksumError() {
        Toast.makeText(getApplicationContext(), "Corrupt Data Received", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onCancelScan() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Bluetooth enable request from onCreate. The scanner is created
        // whatever resultCode is; after a refusal getBondedDevices returns an empty set, so the
        // search ends at the toast.
        if (requestCode == 1) {
            this.createScannerAndConnect();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context holder is set first, before any code that may read it.
        AppContextHolder.setContext(getApplication());
        setContentView(R.layout.infoativity);
        extras = getIntent().getExtras();
        requestRuntimePermissions();
        // permitAll lifts StrictMode's checks on this thread, so blocking work run here, such as
        // network or disk access, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View dialogView = layoutInflater.inflate(R.layout.layout_resetstandalone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.InvitationDialog);
        builder.setNegativeButton("Cancel", null);
        dialog = builder.create();
        dialog.setView(dialogView);
        dialog.setMessage("Getting Device Information ");
        final EditText text = dialogView.findViewById(R.id.etdrname);
        text.setVisibility(View.INVISIBLE);
        // The Cancel button is wired once the dialog is shown, through DismissClickListener, which
        // disconnects and finishes.
        dialog.setOnShowListener(dialogInterface -> {
            Button noButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            noButton.setOnClickListener(new DismissClickListener(InfoActivity.this));
        });
        dialog.show();
        progressDialog = new ProgressDialog(InfoActivity.this, ProgressDialog.THEME_HOLO_LIGHT);
        reRegisterRequired = false;
        safetyNetChecker = new SafetyNetCheckHelper(this.getApplicationContext(), this.getString(R.string.safety_net_api_key));
        // infoProvider, registrationRequest and hostId are all set before any connection is
        // attempted, because the scanner callbacks read them.
        hostId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        infoProvider = new PidXmlGenerator();
        registrationRequest = new DeviceInfo();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Log.i("InfoActivity", "SafetyNetCheck ApiKey loaded");
        // Three outcomes. With no adapter there is only a toast, and no client is created. With
        // the adapter off, the enable request continues in onActivityResult. With the adapter on,
        // the screen connects now.
        if (bluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "Bluetooth Not Supported to Mobile", Toast.LENGTH_LONG).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        } else {
            dallaVanClient = screenClient = new FingerprintScanner();
            this.connectBondedDevice();
        }
    }

    /**
     * Runs registration off the main thread after the OTP is entered. It checks whether an OTP is
     * needed, initializes the engine for the environment, calls the device registry, and turns the
     * result into a status string. onPreExecute shows the spinner. onPostExecute closes dialogs
     * and starts capture when that string contains "success".
     */
    class RegistrationTask extends AsyncTask<Void, Void, String> {
        /**
         * Made fresh in doInBackground. onPostExecute reads its error message.
         */
        RegistrationResult result;

        @Override
        protected String doInBackground(Void... voids) {
            result = new RegistrationResult();
            Log.i("InfoActivity", "doInBackground() called");
            // Without either flag nothing runs, and the previous statusMessage, possibly null, is
            // returned.
            if (registrationRequired || reRegisterRequired) {
                Log.i("InfoActivity", "doInBackground() called");
                try {
                    otpRequired = securityEngine.isOtpRequired(deviceSerial, environmentProvider);
                    // Returns early with "OTP is Required" when the engine asks for an OTP and
                    // trimmedLength of the entry is 0. That string contains neither "100" nor
                    // "success", so onPostExecute takes neither branch.
                    if (otpRequired && PidUtility.trimmedLength(otp) == 0) {
                        Log.i("InfoActivity", "OTP is required");
                        statusMessage = "OTP is Required";
                        return statusMessage;
                    }
                    if (environment == String.valueOf(Environment.PRODUCTION)) {
                        securityEngine.initializeProduction(deviceSerial, registrationRequest);
                    } else if (environment == String.valueOf(Environment.PRE_PROD)) {
                        securityEngine.initializePreProd(deviceSerial, registrationRequest);
                    } else {
                        securityEngine.initializeStaging(deviceSerial, registrationRequest);
                    }
                } catch (CommandException e) {
                    e.printStackTrace();
                }
                // Only an empty device id skips registration. A null id passes, since
                // "".equals(null) is false.
                if (!"".equals(registrationRequest.getDeviceId())) {
                    registrationRequest.setDpId("SCRIPT");
                    registrationRequest.setVersion(otp);
                    registrationRequest.setModelId("EXAMPLECO.EXAMPLEMAKER");
                    registrationRequest.setRdsId("EXAMPLECO.AND.001");
                    registrationRequest.setRdsVer("1.0.2");

                    try {
                        String cacheDir = getApplicationContext().getCacheDir().getAbsolutePath();
                        DeviceRegistry deviceRegistry = new DeviceRegistryImpl(cacheDir);
                        // The registry gets PRODUCTION here, independent of the environment field
                        // used above.
                        deviceRegistry.setEnvironment(Environment.PRODUCTION);
                        deviceRegistry.setSafetyNetApiKey(getString(R.string.safety_net_api_key));
                        deviceRegistry.setPlatform("android");

                        DeviceRegistrationRequestParams deviceRegistrationRequestParams = new DeviceRegistrationRequestParams();
                        deviceRegistrationRequestParams.setOtp(otp);
                        // The id hash is the Base64 SHA-256 of the serial's default-charset bytes,
                        // 44 characters long.
                        deviceRegistrationRequestParams.setIdHash(computeIdHash(deviceSerial.getBytes()));
                        deviceRegistrationRequestParams.setModelId("SCRIPT");
                        deviceRegistrationRequestParams.setSerialNo(deviceSerial);
                        deviceRegistrationRequestParams.setComplianceLevel("L0");
                        deviceRegistrationRequestParams.setHostId(hostId);
                        deviceRegistrationRequestParams.setDallaVanId("EXAMPLECO.AND.001");
                        deviceRegistrationRequestParams.setDallaVanVersion("1.0.2");

                        try {
                            Log.i("InfoActivity", "Starting device registration");
                            // A CommandException from registerDevice records status "100" and its
                            // message; onPostExecute checks that message.
                            DeviceRegistrationResponse resp = deviceRegistry.registerDevice(deviceRegistrationRequestParams);
                            Log.i("InfoActivity", "resp: " + resp.getStatus());
                            Log.i("InfoActivity", "Device registration completed");
                            if (null != result) {
                                result.setStatusCode(resp.getStatus());
                                result.setErrors(resp.getErrors().getErrors());
                                Log.i("InfoActivity", "DeviceRegistration status Code :: " + result.getStatusCode() + " :: message :: " + Arrays.toString(resp.getErrors().getErrors()));
                            }


                        } catch (CommandException e) {
                            Log.e("InfoActivity", e.getMessage(), e);
                            result.setStatusCode("100");
                            result.setErrorMessage(e.getMessage());
                        }
                    } catch (CommandException e) {
                        e.printStackTrace();
                    }
                }

                // Example: the failure caught above gives "Status Code :100. " followed by
                // getStatusMessage. That text contains "100", so the toast below is posted and
                // onPostExecute closes the spinner.
                statusMessage = "Status Code :" + result.getStatusCode() + ". " + result.getStatusMessage();
                // Any status text containing "100" anywhere matches.
                if (statusMessage.contains("One time token is not valid") || statusMessage.contains("100")) {
                    // Toasts and dialogs need the main thread, so this work is posted there from
                    // the background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.cancel();
                                    progressDialog.dismiss();
                                }
                            }
                            Toast.makeText(getApplicationContext(), "OTP Invalid" + statusMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
            return statusMessage;
        }

        /**
         * Runs on the main thread. A response containing "100" closes the spinner and, when the
         * stored error names an invalid token, posts another toast. A response containing
         * "success" closes both dialogs and starts capture. A null response closes the spinner if
         * it exists.
         */
        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.i("InfoActivity", "onPostExecute() called");
            if (response != null) {
                if (response.contains("100")) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                            progressDialog.dismiss();
                        }
                    }
                    if (result.getErrorMessage() != null && result.getErrorMessage().contains("One time token is not valid")) {
                        // Already on the main thread, so posting only defers the toast to a later
                        // message.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), "OTP is Invalid", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                if (response.contains("success")) {
                    if (progressDialog != null) {
                        progressDialog.cancel();
                        progressDialog.dismiss();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (null != dallaVanClient) {
                        dallaVanClient.startCapture();
                        Log.i("InfoActivity", "Device Registration is successfull + Get Template. ");
                    } else {
                        return;
                    }

                }
            } else if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.dismiss();
                Log.i("InfoActivity", "status response is null ");
            } else {
                return;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("InfoActivity", "onPreExecute() called");
            // Shows a non-cancelable spinner before the background work, unless one is already
            // showing. It stays until onPostExecute or a posted runnable closes it.
            if (progressDialog != null && !(progressDialog.isShowing())) {
                progressDialog.setMessage("Getting capture data. Please wait....");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so the dialog is not left attached to the destroyed window.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        // A screen left before the reader's last reply still holds the link.
        if (dallaVanClient == screenClient) {
            releaseCaptureDevice();
        }
    }

    /**
     * unregisterReceiver removes every registration of a receiver, including each filter of
     * intentReceiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Removed on every pause, so broadcasts reach this screen only between onResume and
        // onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reRegisterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(safetyNetReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 123 comes from requestRuntimePermissions.
        if (requestCode == 123) {

            // Every listed permission starts out marked granted and is then overwritten with the
            // actual answers. A permission absent from the answer therefore counts as granted.
            Map<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_NETWORK_STATE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.SYSTEM_ALERT_WINDOW, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.ACCESS_WIFI_STATE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.CHANGE_WIFI_STATE, PackageManager.PERMISSION_GRANTED);


            // permissions and grantResults are read as parallel arrays. Example: with
            // READ_EXTERNAL_STORAGE refused, its entry becomes PERMISSION_DENIED (-1) instead of
            // PERMISSION_GRANTED (0).
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);


            if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                perms.get(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart has registered these three already: each is dropped first, so it is held once
        // and each broadcast is handled once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(reRegisterReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(upgradeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(safetyNetReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(reRegisterReceiver, new IntentFilter("RE_REGISTER_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, new IntentFilter("SERVICE_UPGRADE_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(safetyNetReceiver, new IntentFilter("SAFETYNET_INTENT"));
        // Each filter is added anew on every resume. onPause removed all of them, so each action
        // is held once.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("SERVICE_UPGRADE_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("DISPLAY_TO_USER_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("DATE_SYNC_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("INFORM_HOST_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("INFORM_DEVICE_REMOVAL_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("INFORM_SUSPENSION_INTENT"));
    }

    @Override
    protected void onStart() {
        // Registers three receivers. onResume drops and re-adds them, and only onResume adds
        // intentReceiver.
        super.onStart();
        LocalBroadcastManager.getInstance(this).registerReceiver(reRegisterReceiver, new IntentFilter("RE_REGISTER_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(upgradeReceiver, new IntentFilter("SERVICE_UPGRADE_INTENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(safetyNetReceiver, new IntentFilter("SAFETYNET_INTENT"));
    }

    @Override
    public void onStart2() {

    }

    @Override
    public void onPause2() {

    }

    @Override
    public void onNoFinger() {

    }

    @Override
    public void onRetry() {
        Toast.makeText(getApplicationContext(), "False Finger Detected", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPayload(byte[] bytes) {
        // Prints the bytes to standard output and does not show them to the user.
        System.out.print(Arrays.toString(bytes));
        deviceState = "Ready";
    }

    @Override
    public void onSample() {
        Toast.makeText(getApplicationContext(), "Corrupt Data Sent", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStandby() {
        Toast.makeText(getApplicationContext(), "Low Head Temperature", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onEnd() {

    }

    @Override
    public void onCommandDone() {

    }

    @Override
    public void onComplete() {
        deviceState = "USED";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }

    @Override
    public void onLiveScan() {

    }

    @Override
    public void onIdentify(int index) {
        // Gives the same result as onComplete: state USED, both XML strings in the extras, reader
        // released, screen finished.
        deviceState = "USED";
        deviceInfo = infoProvider.buildDeviceInfoXml(registrationRequest);
        dallaVanInfo = infoProvider.buildServiceInfoXml(deviceState);
        Intent intent = new Intent();
        intent.putExtra("DEVICE_INFO", deviceInfo);
        intent.putExtra("RD_SERVICE_INFO", dallaVanInfo);
        setResult(RESULT_OK, intent);
        releaseCaptureDevice();
        finish();
    }

}
