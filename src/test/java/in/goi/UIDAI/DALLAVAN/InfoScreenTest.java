/*
 * Drives InfoActivity under Robolectric through the INFO intent, as a client app would, with a
 * ReaderStandIn bonded over Bluetooth. It checks the result intent, the commands the reader
 * received and whether the reader link stays open. Registered cases first use
 * InfoScreenLauncher.register to store a device code and certificate for serial RD-4711, which the
 * screen then reports in DEVICE_INFO; unregistered cases end at the OTP dialog. The await helper
 * idles the main looper and sleeps, over and over, until a condition holds.
 */
package in.goi.UIDAI.DALLAVAN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.reader.ReaderStandIn;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import dallavan.metsl.metslrdservice.R;

/**
 * The INFO screen started for a result as a client app starts it, with the reader stand-in
 * bonded; a registered reader has what registration leaves stored for its serial.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest {

    /**
     * Each test gets its own reader with serial RD-4711 and record FW-2.4, and sets any replies or
     * drops on it before the screen starts.
     */
    private final ReaderStandIn reader = new ReaderStandIn("RD-4711", "FW-2.4");

    @Test
    public void aRegisteredReaderReturnsUsedWithItsDeviceCodeAndCertificate() throws Exception {
        Properties registration = register();
        InfoActivity activity = start(true);
        await(activity::isFinishing);

        assertEquals("RD-4711", InfoActivity.deviceSerial);
        assertEquals("FW-2.4", InfoActivity.deviceData);
        // The bytes are decimal: 27 is ESC, so the commands are ESC S r and ESC S v, which ask for
        // the serial and record, then the capture command ESC v.
        assertEquals("[[27, 83, 114], [27, 83, 118], [27, 118]]", Arrays.deepToString(reader.commands().toArray()));
        assertResult(activity, "USED", registration);
        assertFalse(reader.isLinked());
    }

    @Test
    public void aDroppedLinkReturnsNotReady() throws Exception {
        Properties registration = register();
        // The link drops when the capture command arrives, which turns the status into NOTREADY
        // while DEVICE_INFO still carries the registration.
        reader.dropOn(ReaderStandIn.CAPTURE_COMMAND);
        InfoActivity activity = start(true);
        await(activity::isFinishing);

        assertResult(activity, "NOTREADY", registration);
    }

    @Test
    public void theReaderIsChosenBesideBondedHeadphonesAndLeavingTheScreenClosesItsLink() throws Exception {
        register();
        // A reply with no frames leaves the capture command unanswered, so the screen stays open
        // and waiting.
        reader.reply(ReaderStandIn.CAPTURE_COMMAND);
        BluetoothDevice readerDevice = reader.bond("00:11:22:33:44:55");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headphones = adapter.getRemoteDevice("00:AA:BB:CC:DD:EE");
        // This UUID is the standard audio sink profile, so of the two bonded devices the screen
        // has to pick the reader.
        shadowOf(headphones).setUuids(new ParcelUuid[] {ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB")});
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(readerDevice, headphones)));
        shadowOf(adapter).setEnabled(true);
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class,
                new Intent("in.gov.uidai.dallavan.fp.INFO")).setup();
        // Three commands mean the screen connected to a device and sent its capture command.
        await(() -> reader.commands().size() == 3);
        assertEquals(readerDevice, controller.get().bluetoothDevice);

        // Tearing the screen down closes the reader link and clears the static dallaVanClient.
        controller.pause().stop().destroy();
        await(() -> !reader.isLinked());
        assertNull(InfoActivity.dallaVanClient);
    }

    @Test
    public void cancelOnTheStartupDialogDisconnectsWithoutAResult() throws Exception {
        register();
        reader.reply(ReaderStandIn.CAPTURE_COMMAND);
        InfoActivity activity = start(true);
        await(() -> reader.commands().size() == 3);

        activity.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(reader.isLinked());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndConnectsOnReturn() throws Exception {
        Properties registration = register();
        InfoActivity activity = start(false);
        // With Bluetooth off, the screen first asks to enable it and sends the reader nothing
        // until that request returns RESULT_OK.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        assertTrue(reader.commands().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        await(activity::isFinishing);

        assertEquals(3, reader.commands().size());
        assertResult(activity, "USED", registration);
    }

    @Test
    public void aNewReaderAsksForTheOtpAndKeepsTheDialogWhenRegistrationFails() throws Exception {
        InfoActivity activity = start(true);
        AlertDialog otpDialog = awaitOtpDialog(activity);

        // No RDM address exists, so the registration request fails and the screen says so.
        ((EditText) otpDialog.findViewById(R.id.etdrname)).setText("424242");
        otpDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("OTP Invalid"));
        assertTrue(otpDialog.isShowing());
        assertFalse(activity.isFinishing());
        // Only the two identity queries went out; an unregistered reader gets no capture command.
        assertEquals(2, reader.commands().size());

        otpDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theReRegisterNoticeAsksARegisteredReaderForTheOtp() throws Exception {
        register();
        reader.bond("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class,
                new Intent("in.gov.uidai.dallavan.fp.INFO")).create().start();
        // The notice is sent synchronously between start and postCreate, after the screen has
        // registered its receiver and before it reads the reader's replies.
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent("RE_REGISTER_INTENT"));
        controller.postCreate(null).resume().visible();

        awaitOtpDialog(controller.get());
        // Although a registration is stored, the screen stops after the two identity queries and
        // asks for an OTP.
        assertEquals(2, reader.commands().size());
    }

    @Test
    public void noAdapterShowsTheToast() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class,
                new Intent("in.gov.uidai.dallavan.fp.INFO")).setup();

        // Without an adapter the screen shows a toast but does not finish.
        assertEquals("Bluetooth Not Supported to Mobile", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
        // The screen goes through the rest of its life without a framework error.
        controller.pause().stop().destroy();
    }

    /**
     * Bonds the reader, turns the adapter on or off, then builds the screen with setup, which runs
     * create, start, postCreate, resume and visible.
     */
    private InfoActivity start(boolean enabled) throws Exception {
        reader.bond("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        return Robolectric.buildActivity(InfoActivity.class, new Intent("in.gov.uidai.dallavan.fp.INFO"))
                .setup().get();
    }

    private Properties register() throws Exception {
        return InfoScreenLauncher.register(RuntimeEnvironment.getApplication().getCacheDir().getPath(), "RD-4711");
    }

    private static AlertDialog awaitOtpDialog(InfoActivity activity) throws InterruptedException {
        // The OTP dialog is recognised by its exact message, including the trailing space.
        await(() -> activity.dialog.isShowing()
                && "Please Enter Your OTP ".contentEquals(shadowOf(activity.dialog).getMessage()));
        // Lets the dialog's show listener wire its buttons.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.dialog;
    }

    /**
     * Runs up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds in
     * all; the final assert fails the test if the condition never became true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * DEVICE_INFO must match exactly, with dc and mc taken from the stored registration and fixed
     * provider values. RD_SERVICE_INFO is checked only for its opening tag and status, and its
     * full text is shown if that check fails.
     */
    private static void assertResult(Activity activity, String state, Properties registration) {
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("<DeviceInfo dc=\"" + registration.getProperty("deviceCode") + "\" dpId=\"SCRIPT\" mc=\""
                + registration.getProperty("signedDeviceCert") + "\" mi=\"EXAMPLECO.EXAMPLEMAKER\" "
                + "rdsId=\"EXAMPLECO.AND.001\" rdsVer=\"1.0.2\"/>", data.getStringExtra("DEVICE_INFO"));
        assertTrue(data.getStringExtra("RD_SERVICE_INFO"),
                data.getStringExtra("RD_SERVICE_INFO").startsWith("<DallaVan info=\"\" status=\"" + state + "\">"));
    }
}
