package app.rdm.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.main.core.client.storage.cache.model.CacheEntryDetails;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rdm.client.lib.core.device.command.CommandFixture;

@RunWith(RobolectricTestRunner.class)
public class ComponentFactoryTest {

  private static final List<String> COMMANDS = Arrays.asList("_RDM_RotateKey",
      "_RDM_DestroyDeviceKey", "_RDM_Reregister", "_RDM_UpdateDeviceSettings",
      "_RDM_RotateKeyWithSafetyNetCheck", "_RDM_InformSuspension", "_RDM_InformDeviceRemoval",
      "_RDM_WhitelistCallerApps", "_RDM_UpdateCustomerInfo", "_RDM_SyncDateTime",
      "_RDM_DisplayToUser", "_RDM_DallaVanUpgrade", "_RDM_DallaVanDestroy",
      "_RDM_PerformSafetyNetCheck", "_RDM_InformHostRemoval", "_RDM_RotateSSLCert");

  @Before
  public void startInfoScreen() throws Exception {
    CommandFixture.startInfoScreen();
  }

  /** On an unregistered device only the commands that need its stored data fail. */
  @Test
  public void everyAndroidCommandLeavesOneCompletionEvent() throws Exception {
    for (String name : COMMANDS) {
      ComponentFactory.getExecutor(name).executeCommand(
          CommandFixture.command(name, "DC1", ""), CommandFixture.appDir(), "SN1", "CUST1", 0,
          "MODEL1");
    }
    List<CacheEntryDetails> events = CommandFixture.takeEvents();
    assertEquals(COMMANDS.size(), events.size());
    Map<String, Object> errors = new HashMap<>();
    for (CacheEntryDetails event : events) {
      assertEquals("COMMAND_COMPLETED", event.getRegion());
      assertEquals("MODEL1", event.getName());
      assertEquals("DC1", event.getTitle());
      Map<?, ?> completion = new ObjectMapper().readValue(event.getHost(), Map.class);
      assertTrue(completion.containsKey("errorMessage"));
      errors.put((String) completion.get("commandId"), completion.get("errorMessage"));
    }
    assertEquals(COMMANDS.size(), errors.size());
    for (String name : COMMANDS) {
      Object error = errors.get(name);
      if (name.startsWith("_RDM_RotateKey") || name.equals("_RDM_InformSuspension")) {
        assertEquals(name, "Device is not registered: SN1", error);
      } else {
        assertNull(name + ": " + error, error);
      }
    }
  }

  @Test
  public void unknownCommandGivesNoExecutor() throws Exception {
    assertNull(ComponentFactory.getExecutor("_RDM_Unknown"));
  }

  @Test
  public void serviceLookupsGiveTheSameObjectTwice() throws Exception {
    assertNotNull(ComponentFactory.getDeviceService());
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
