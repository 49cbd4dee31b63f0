package in.goi.UIDAI.DALLAVAN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.reader.FingerprintScanner;
import app.reader.ReaderStandIn;
import app.reader.TemplateFormat;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.util.encoders.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dallavan.metsl.metslrdservice.R;
import rdm.client.lib.core.device.DeviceService;
import rdm.server.RdmServerStandIn;

/**
 * Starts the INFO screen the way a client app does, with the reader stand-in bonded, and prints
 * each dialog and toast the screen shows, the commands the reader gets and the result the screen
 * returns, each on a line starting "INFO>". The normal test run leaves it out (surefire excludes
 * *Launcher); the README's Start section gives the command. Settings, as system properties:
 * <ul>
 * <li>info.serial, info.record: what the reader answers ESC S r (0x4D) and ESC S v (0x4E) with.
 * <li>info.registered: true stores, before the screen starts, what registration leaves for the
 * serial (see register), so the screen reads its dc and mc instead of asking for an OTP.
 * <li>info.replies: replies to commands, "CMD=REPLY,REPLY;CMD=..." in hex, a REPLY being a
 * status byte ("48"), an identifier and its data ("4F:67"), or bytes sent as given
 * ("raw:00150300410000"); "CMD=drop" drops the link when the command comes, "CMD=" leaves it
 * unanswered. They replace the reader's defaults for those commands.
 * <li>info.bluetooth: on (default); off, where the enable prompt is answered by switching it on;
 * absent.
 * <li>info.press: Cancel or Yes, pressed on the newest dialog showing that button; info.otp is
 * typed in the dialog's text field first.
 * <li>info.reregister: true sends the RDM re-registration notice as the screen starts, as the
 * RDM re-register command does.
 * <li>info.send: commands the screen's scanner sends, one after another, once the screen has sent
 * its capture command: "settings:FORMAT" (a TemplateFormat), normal, wsq, capture, cancel or
 * "raw:HEX"; with "ESC v" (1b76) left unanswered the screen waits for them.
 * <li>info.wait: seconds to wait for the result (default 30).
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenLauncher {

    private final List<Dialog> dialogs = new ArrayList<>();
    private final List<Dialog> closed = new ArrayList<>();
    private int toasts;
    private int commands;
    private String press = System.getProperty("info.press", "");
    private int sent = 3; // the commands the reader is to have got before the next is sent
    private final List<String> send =
            new ArrayList<>(Arrays.asList(System.getProperty("info.send", "").split(",")));

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String serial = System.getProperty("info.serial", "MS0001");
        ReaderStandIn reader = new ReaderStandIn(serial, System.getProperty("info.record", "FW-1.0"));
        if (Boolean.getBoolean("info.registered")) {
            Properties data = register(app.getCacheDir().getPath(), serial);
            print("stored for " + serial + ": dc=" + data.getProperty("deviceCode")
                    + " mc=" + data.getProperty("signedDeviceCert"));
        }
        for (String entry : System.getProperty("info.replies", "").split(";")) {
            if (entry.contains("=")) {
                String[] parts = entry.split("=", -1);
                if (parts[1].equals("drop")) {
                    reader.dropOn(hex(parts[0]));
                } else {
                    reader.reply(hex(parts[0]), replies(parts[1]));
                }
            }
        }
        String bluetooth = System.getProperty("info.bluetooth", "on");
        if (bluetooth.equals("absent")) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        } else {
            reader.bond("00:11:22:33:44:55");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(!bluetooth.equals("off"));
        }

        Intent intent = new Intent("in.gov.uidai.dallavan.fp.INFO");
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        print("start: " + intent.getAction() + " -> " + resolved.activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class), intent).create().start();
        Activity activity = controller.get();
        if (Boolean.getBoolean("info.reregister")) {
            // Sent once the screen has registered its receivers, before the reader's replies.
            print("notice: RE_REGISTER_INTENT");
            LocalBroadcastManager.getInstance(activity).sendBroadcastSync(
                    new Intent("RE_REGISTER_INTENT").putExtra("RE_REGISTER_MESSAGE", "re-register"));
        }
        controller.postCreate(null).resume().visible().topActivityResumed(true);
        ShadowActivity screen = shadowOf(activity);

        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("info.wait", 30);
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            report(app, reader);
            ShadowActivity.IntentForResult prompt = screen.getNextStartedActivityForResult();
            if (prompt != null) {
                print("prompt: " + prompt.intent.getAction() + " (request " + prompt.requestCode + ")");
                if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(prompt.intent.getAction())) {
                    print("answer: Bluetooth switched on");
                    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                    screen.receiveResult(prompt.intent, Activity.RESULT_OK, null);
                }
            }
            pressButton();
            send();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        report(app, reader);
        if (!bluetooth.equals("absent")) {
            print("reader link: " + (reader.isLinked() ? "open" : "closed"));
        }

        if (!activity.isFinishing()) {
            print("result: none, the screen is still open");
            return;
        }
        Intent data = screen.getResultIntent();
        print("result: " + (screen.getResultCode() == Activity.RESULT_OK ? "RESULT_OK"
                : screen.getResultCode() == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : screen.getResultCode()));
        print("DEVICE_INFO: " + (data == null ? null : data.getStringExtra("DEVICE_INFO")));
        print("RD_SERVICE_INFO: " + (data == null ? null : data.getStringExtra("RD_SERVICE_INFO")));
    }

    /**
     * Stores under appDir, through DeviceService, what registration leaves for the serial: the
     * device code "DC-" + serial, a certificate of the device key for that code, the device key and
     * a UIDAI key.
     */
    static Properties register(String appDir, String serial) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair deviceKey = generator.generateKeyPair();
        String deviceCode = "DC-" + serial;
        Properties data = new Properties();
        data.setProperty("deviceCode", deviceCode);
        data.setProperty("signedDeviceCert", RdmServerStandIn.issueDeviceCert(deviceKey.getPublic(),
                deviceKey.getPrivate(), deviceCode, new Date(System.currentTimeMillis() + 365L * 86400000L)));
        data.setProperty("deviceKey", Base64.toBase64String(deviceKey.getPrivate().getEncoded()));
        data.setProperty("uidaiKey", Base64.toBase64String(generator.generateKeyPair().getPublic().getEncoded()));
        DeviceService.getInstance().saveDeviceData(appDir, serial, data);
        return data;
    }

    // Prints what appeared since the last look: dialogs shown or closed, toasts, reader commands.
    private void report(Application app, ReaderStandIn reader) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogs.contains(dialog)) {
                dialogs.add(dialog);
                CharSequence message = dialog instanceof ProgressDialog
                        ? shadowOf((ProgressDialog) dialog).getMessage()
                        : shadowOf((AlertDialog) dialog).getMessage();
                print("dialog: \"" + message + "\"" + button(dialog, AlertDialog.BUTTON_POSITIVE)
                        + button(dialog, AlertDialog.BUTTON_NEGATIVE));
            }
        }
        for (Dialog dialog : dialogs) {
            if (!closed.contains(dialog) && shadowOf(dialog).hasBeenDismissed()) {
                closed.add(dialog);
                print("dialog closed: #" + (dialogs.indexOf(dialog) + 1));
            }
        }
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            print("toast: \"" + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text") + "\"");
        }
        List<byte[]> got = reader.commands();
        for (; commands < got.size(); commands++) {
            StringBuilder text = new StringBuilder();
            for (byte b : got.get(commands)) {
                text.append(String.format(" %02x", b));
            }
            print("reader got:" + text);
        }
    }

    // Sends the next command once the reader got the one before.
    private void send() {
        FingerprintScanner scanner = InfoActivity.dallaVanClient;
        if (send.get(0).isEmpty() || scanner == null || commands < sent) {
            return;
        }
        sent = commands + 1;
        String command = send.remove(0);
        print("send: " + command);
        if (command.startsWith("settings:")) {
            scanner.sendScanSettings(TemplateFormat.valueOf(command.substring(9)), 0, 0, 0);
        } else if (command.startsWith("raw:")) {
            scanner.sendRaw(hex(command.substring(4)));
        } else if (command.equals("normal")) {
            scanner.startNormalScan();
        } else if (command.equals("wsq")) {
            scanner.startWsqScan();
        } else if (command.equals("capture")) {
            scanner.startCapture();
        } else if (command.equals("cancel")) {
            scanner.cancel();
        }
        if (send.isEmpty()) {
            send.add("");
        }
    }

    private void pressButton() {
        int which = press.equals("Yes") ? AlertDialog.BUTTON_POSITIVE
                : press.equals("Cancel") ? AlertDialog.BUTTON_NEGATIVE : 0;
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Button button = which == 0 ? null : ((AlertDialog) dialog).getButton(which);
            if (dialog.isShowing() && button != null && press.contentEquals(button.getText())) {
                String otp = System.getProperty("info.otp");
                if (otp != null) {
                    ((EditText) dialog.findViewById(R.id.etdrname)).setText(otp);
                }
                print("press: " + press + " on dialog #" + (i + 1)
                        + (otp == null ? "" : " with OTP \"" + otp + "\""));
                press = "";
                button.performClick();
                return;
            }
        }
    }

    private static String button(Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : null;
        return button == null || button.getText().length() == 0 ? "" : " [" + button.getText() + "]";
    }

    private static byte[][] replies(String list) {
        List<byte[]> frames = new ArrayList<>();
        for (String reply : list.split(",")) {
            if (reply.startsWith("raw:")) {
                frames.add(hex(reply.substring(4)));
            } else if (reply.contains(":")) {
                String[] parts = reply.split(":", -1);
                frames.add(ReaderStandIn.frame(Integer.parseInt(parts[0], 16), hex(parts[1])));
            } else if (!reply.isEmpty()) {
                frames.add(ReaderStandIn.status(Integer.parseInt(reply, 16)));
            }
        }
        return frames.toArray(new byte[0][]);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void print(String line) {
        System.out.println("INFO> " + line);
    }
}
