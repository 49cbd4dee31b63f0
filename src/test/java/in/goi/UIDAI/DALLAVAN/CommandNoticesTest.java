/*
 * Runs RDM commands through the executors that ComponentFactory returns while an INFO screen is
 * running. It checks what reaches the screen: flags on the activity, toasts and the stored device
 * data. Each test starts a fresh screen and registers device code DC1 with an expiry one day
 * ahead. After each test, CommandFixture idles the background loopers.
 */
package in.goi.UIDAI.DALLAVAN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.rdm.factory.ComponentFactory;

import java.util.Date;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.device.command.CommandFixture;

/**
 * The notices of the RDM commands reach a running INFO screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandNoticesTest {

  private InfoActivity activity;

  @After
  public void idleBackgroundLoopers() {
    CommandFixture.idleBackgroundLoopers();
  }

  @Before
  public void startInfoScreen() throws Exception {
    activity = CommandFixture.startInfoScreen();
    // 86400000 ms is one day, so the registration is still valid while the commands run.
    CommandFixture.register("DC1", new Date(System.currentTimeMillis() + 86400000L));
  }

  /**
   * Runs the named command for device DC1 with serial SN1, customer CUST1 and model MODEL1, then
   * idles the main looper so that notices posted to the screen are handled before the assertions.
   */
  private void run(String command, String commandData) throws Exception {
    ComponentFactory.getExecutor(command).executeCommand(
        CommandFixture.command(command, "DC1", commandData), CommandFixture.appDir(), "SN1",
        "CUST1", 0, "MODEL1");
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void reRegisterSetsTheFlag() throws Exception {
    assertFalse(activity.reRegisterRequired);
    run("_RDM_Reregister", "");
    assertTrue(activity.reRegisterRequired);
  }

  @Test
  public void suspensionAndRemovalAreShownAfterTheyWentThrough() throws Exception {
    run("_RDM_InformSuspension", "");
    assertEquals("Device is suspended.", ShadowToast.getTextOfLatestToast());
    // Besides the toast, the suspension is stored in SN1's device record.
    assertEquals("true", DeviceService.getInstance()
        .loadDeviceData(CommandFixture.appDir(), "SN1").getProperty("suspended"));
    run("_RDM_InformDeviceRemoval", "");
    assertEquals("Device is removed.", ShadowToast.getTextOfLatestToast());
    // After removal, no serial number remains stored under the app directory.
    assertTrue(DeviceService.getInstance().getSerialNumbers(CommandFixture.appDir()).isEmpty());
  }

  @Test
  public void hostNoticesShowTheCommandData() throws Exception {
    run("_RDM_DisplayToUser", "{\"message\":\"Hello from RDM\"}");
    assertEquals("Hello from RDM", ShadowToast.getTextOfLatestToast());
    run("_RDM_SyncDateTime", "{\"message\":\"Please sync the date\"}");
    assertEquals("Please sync the date", ShadowToast.getTextOfLatestToast());
    run("_RDM_InformHostRemoval", "{\"message\":\"Host removed\"}");
    assertEquals("Host removed", ShadowToast.getTextOfLatestToast());
    run("_RDM_DallaVanUpgrade", "{\"upgradeVersion\":\"2.0.1\",\"downloadUrl\":\"u\"}");
    assertTrue(ShadowToast.getTextOfLatestToast().contains("2.0.1"));
    assertFalse(activity.safetyNetChecked);
    run("_RDM_PerformSafetyNetCheck", "{\"message\":\"check\"}");
    assertTrue(activity.safetyNetChecked);
    // Each command run in this test records one completion: five commands give five completions.
    assertEquals(5, CommandFixture.completions().size());
  }
}
