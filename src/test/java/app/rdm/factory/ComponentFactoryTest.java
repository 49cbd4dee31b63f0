/*
 * Checks that ComponentFactory maps each command name to an executor whose single completion
 * matches what an unregistered device gives, that an unknown name maps to nothing, and that every
 * service getter returns one shared object. CommandFixture opens the info screen before each test
 * and idles background loopers after it. It also supplies the commands, the app directory and the
 * recorded completions.
 */
package app.rdm.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import rdm.client.lib.core.device.command.CommandFixture;

@RunWith(RobolectricTestRunner.class)
public class ComponentFactoryTest {

  @After
  public void idleBackgroundLoopers() {
    CommandFixture.idleBackgroundLoopers();
  }

  @Before
  public void startInfoScreen() throws Exception {
    CommandFixture.startInfoScreen();
  }

  /**
   * On an unregistered device with no command data, the commands that need the device's stored
   * data fail, and so do the notices that show the data's message.
   */
  @Test
  public void everyAndroidCommandLeavesOneCompletion() throws Exception {
    // Keys are command names. Each value is what completions() should hold for that name: null, or
    // the failure message.
    Map<Object, Object> expected = new HashMap<>();
    for (String name : new String[] {"_RDM_DestroyDeviceKey", "_RDM_Reregister",
        "_RDM_UpdateDeviceSettings", "_RDM_InformDeviceRemoval", "_RDM_WhitelistCallerApps",
        "_RDM_UpdateCustomerInfo", "_RDM_DallaVanUpgrade", "_RDM_DallaVanDestroy",
        "_RDM_PerformSafetyNetCheck", "_RDM_RotateSSLCert"}) {
      expected.put(name, null);
    }
    for (String name : new String[] {"_RDM_RotateKey", "_RDM_RotateKeyWithSafetyNetCheck",
        "_RDM_InformSuspension"}) {
      // These commands need the device's stored data, so they fail naming the serial SN1 passed
      // below.
      expected.put(name, "Device is not registered: SN1");
    }
    for (String name : new String[] {"_RDM_SyncDateTime", "_RDM_DisplayToUser",
        "_RDM_InformHostRemoval"}) {
      // The command data below is empty, so these commands find no message to show.
      expected.put(name, "The command data has no message.");
    }
    for (Object name : expected.keySet()) {
      // Every executor gets the same empty command data, device code DC1, serial SN1, customer
      // CUST1 and model MODEL1.
      ComponentFactory.getExecutor((String) name).executeCommand(
          CommandFixture.command((String) name, "DC1", ""), CommandFixture.appDir(), "SN1",
          "CUST1", 0, "MODEL1");
    }
    // Queued main-looper tasks run here, so completions posted there are recorded before the
    // comparison.
    shadowOf(Looper.getMainLooper()).idle();
    // Map equality needs a completion for every listed name and none for any other.
    assertEquals(expected, CommandFixture.completions());
  }

  @Test
  public void unknownCommandGivesNoExecutor() throws Exception {
    // An unknown name gives null rather than throwing.
    assertNull(ComponentFactory.getExecutor("_RDM_Unknown"));
  }

  @Test
  public void serviceLookupsGiveTheSameObjectTwice() throws Exception {
    // assertSame compares identity, so each getter must return a kept instance rather than a new
    // one.
    assertSame(ComponentFactory.getDeviceService(), ComponentFactory.getDeviceService());
    assertSame(ComponentFactory.getKeyService(), ComponentFactory.getKeyService());
    assertSame(ComponentFactory.getHostService(), ComponentFactory.getHostService());
    assertSame(ComponentFactory.getSafetyService(), ComponentFactory.getSafetyService());
    assertSame(ComponentFactory.getRegistrationService(),
        ComponentFactory.getRegistrationService());
    assertSame(ComponentFactory.getTelemetryGateway(), ComponentFactory.getTelemetryGateway());
    assertSame(ComponentFactory.getTransport(), ComponentFactory.getTransport());
    assertSame(ComponentFactory.getServiceHandler(), ComponentFactory.getServiceHandler());
  }
}
