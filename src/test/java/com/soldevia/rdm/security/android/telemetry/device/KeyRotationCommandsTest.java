/*
 * Drives the key rotation, customer info and device settings command executors through
 * CommandFixture. The fixture registers a device code with an mc expiry, builds commands, and
 * records each completion's error. The run helper executes one command for SN1, drains the main
 * looper and returns that command's error, or null on success. A receiver registered before each
 * test collects the two expiry notices, so the tests can check that a failure sends one only once
 * the registered expiry lies in the past.
 */
package com.soldevia.rdm.security.android.telemetry.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.impl.RdmUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.device.command.CommandExecutor;
import rdm.client.lib.core.device.command.CommandFixture;

@RunWith(RobolectricTestRunner.class)
public class KeyRotationCommandsTest {

  /**
   * One day in milliseconds, used to put the registered expiry a day ahead or a day behind.
   */
  private static final long DAY = 86400000L;
  /**
   * Actions of received notices in arrival order. JUnit makes a new test instance for each test,
   * so every test starts with an empty list.
   */
  private final List<String> notices = new ArrayList<>();

  @Before
  public void startInfoScreen() throws Exception {
    CommandFixture.startInfoScreen();
    IntentFilter filter = new IntentFilter("KEY_ROTATE_FAILED_MC_EXPIRED_INTENT");
    filter.addAction("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT");
    // The receiver is called only when the main looper runs, which run does after each command.
    LocalBroadcastManager.getInstance(AppContextHolder.getContext()).registerReceiver(
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            notices.add(intent.getAction());
          }
        }, filter);
  }

  /** Runs the command for SN1 and gives the error message of its completion. */
  private Object run(CommandExecutor executor, CommandDetails details) throws Exception {
    executor.executeCommand(details, CommandFixture.appDir(), "SN1", "CUST1", 0, "MODEL1");
    shadowOf(Looper.getMainLooper()).idle();
    Map<Object, Object> completions = CommandFixture.completions();
    // Exactly one completion must be recorded after each command. The value stored under the
    // command id is its error, or null when it succeeded.
    assertEquals(1, completions.size());
    return completions.get(details.getCommandId());
  }

  /** The hidden key rotation address fails the request; the notice goes out once mc expired. */
  @Test
  public void rotateKeySendsOnlyForItsOwnDeviceCode() throws Exception {
    CommandFixture.register("DC1", new Date(System.currentTimeMillis() + DAY));
    // While DC1 is registered, a command for DC9 completes without error, whereas DC1's own
    // command fails in its POST.
    assertNull(run(new RotateKeyCommandExecutor(), CommandFixture.command("1", "DC9", "")));
    String error = (String) run(new RotateKeyCommandExecutor(),
        CommandFixture.command("2", "DC1", ""));
    assertTrue(error, error.startsWith("RDM request POST"));
    assertTrue(notices.isEmpty());

    CommandFixture.register("DC1", new Date(System.currentTimeMillis() - DAY));
    // With the expiry a day past, the same failing rotation also sends exactly one notice.
    assertNotNull(run(new RotateKeyCommandExecutor(), CommandFixture.command("3", "DC1", "")));
    assertEquals(1, notices.size());
  }

  @Test
  public void emptyCommandDataSkipsDecryption() throws Exception {
    CommandFixture.register("DC1", new Date(System.currentTimeMillis() + DAY));
    Properties data = DeviceService.getInstance().loadDeviceData(CommandFixture.appDir(), "SN1");
    // This deviceKey value cannot be read as a key. With empty command data no error results, so
    // the key is not read. With data present the read is attempted, even for DC9, and it fails.
    data.setProperty("deviceKey", "AAAA");
    DeviceService.getInstance().saveDeviceData(CommandFixture.appDir(), "SN1", data);
    assertNull(run(new RotateKeyCommandExecutor(), CommandFixture.command("1", "DC9", "")));
    assertEquals("Unable to read device key of SN1",
        run(new RotateKeyCommandExecutor(), CommandFixture.command("2", "DC9", "AAAA")));
  }

  /** A failed SafetyNet check goes with the request as its status code; it fails nothing. */
  @Test
  public void safetyNetFailureIsFoldedIntoTheRequest() throws Exception {
    KeyPair key = CommandFixture.register("DC1", new Date(System.currentTimeMillis() + DAY));
    CommandDetails details = CommandFixture.command("1", "DC1", null);
    // The command data is encrypted with the public key returned by register, so the executor can
    // decrypt it and find the safetyNetNonce.
    CommandFixture.encrypt(details, key.getPublic(), "{\"safetyNetNonce\":\"nonce-0123456789\"}");
    String error = (String) run(new RotateKeyWithSafetyNetCheckCommandExecutor(), details);
    assertTrue(error, error.startsWith("RDM request POST"));
    // RDM-tagged log lines show which SafetyNet error code went into the request: 17 with the
    // encrypted nonce data, 1000 with empty data.
    assertTrue(logged("errorCode : 17"));

    assertNotNull(run(new RotateKeyWithSafetyNetCheckCommandExecutor(),
        CommandFixture.command("2", "DC1", "")));
    assertTrue(logged("errorCode : 1000"));
    assertTrue(notices.isEmpty());

    // Once mc has expired, the failed rotation says so.
    CommandFixture.register("DC1", new Date(System.currentTimeMillis() - DAY));
    run(new RotateKeyWithSafetyNetCheckCommandExecutor(), CommandFixture.command("3", "DC1", ""));
    // Comparing the whole list shows that exactly one notice went out, and that it is the
    // SafetyNet one.
    assertEquals(List.of("SAFETY_NET_CHECK_FAILED_AND_MC_EXPIRED_INTENT"), notices);
  }

  private static boolean logged(String text) {
    // Searches every RDM-tagged log line recorded so far in the test, so a line from an earlier
    // command can also match.
    return ShadowLog.getLogsForTag("RDM").stream().anyMatch(item -> item.msg.contains(text));
  }

  @Test
  public void updateCustomerInfoKeepsTheNewCode() throws Exception {
    CommandFixture.register("DC1", new Date(System.currentTimeMillis() + DAY));
    UpdateCustomerInfoCommandExecutor executor = new UpdateCustomerInfoCommandExecutor();
    assertNull(run(executor, CommandFixture.command("1", "DC1", "{\"customerCode\":\"CUST2\"}")));
    // Empty data must not clear or replace the stored code, so customerCode still reads CUST2
    // afterwards.
    assertNull(run(executor, CommandFixture.command("2", "DC1", "")));
    assertEquals("CUST2", DeviceService.getInstance()
        .loadDeviceData(CommandFixture.appDir(), "SN1").getProperty("customerCode"));
  }

  @Test
  public void deviceSettingsAreKeptWhereTheirReadersLook() throws Exception {
    UpdateDeviceSettingsCommandExecutor executor = new UpdateDeviceSettingsCommandExecutor();
    assertNull(run(executor, CommandFixture.command("1", "DC1", "{\"enable.debug.logs\":true}")));
    // No device is registered here. The value is read back under a key made of the setting name,
    // the serial and the environment.
    assertEquals("true", RdmUtils.getServerConfigValue(null, "enable.debug.logs.SN1.QA",
        "enable.debug.logs", Environment.QA));
    // Writing false after true must replace the value under that same key.
    assertNull(run(executor, CommandFixture.command("2", "DC1", "{\"enable.debug.logs\":false}")));
    assertEquals("false", RdmUtils.getServerConfigValue(null, "enable.debug.logs.SN1.QA",
        "enable.debug.logs", Environment.QA));
  }
}
