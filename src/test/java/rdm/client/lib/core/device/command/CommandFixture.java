package rdm.client.lib.core.device.command;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.main.core.client.storage.cache.model.CacheEntryDetails;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.Environment;

import in.goi.UIDAI.DALLAVAN.InfoActivity;

import org.bouncycastle.util.encoders.Base64;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import rdm.client.lib.core.app.context.AppContextHolder;
import rdm.client.lib.core.device.DeviceService;
import rdm.server.RdmServerStandIn;
import rdm.store.db.DeviceEventDb;

/**
 * What the command tests share: a running INFO screen (which hands the library the application),
 * a registered device, a command, and the completions recorded since the last look.
 */
public class CommandFixture {

  public static final String TS = "2026-12-16T11:45:00";

  /** Starts the INFO screen and drops the events earlier tests left in the shared database. */
  /**
   * Lets Play Services' handler thread finish what an attestation left queued, so it does not run
   * into the next test's set-up and die there.
   */
  public static void idleBackgroundLoopers() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) {
        shadowOf(looper).idle();
      }
    }
  }

  public static InfoActivity startInfoScreen() throws Exception {
    InfoActivity activity =
        Robolectric.buildActivity(InfoActivity.class, new Intent()).setup().get();
    completions();
    return activity;
  }

  /** The app directory the program keeps device data under. */
  public static String appDir() {
    return AppContextHolder.getContext().getCacheDir().getPath();
  }

  public static CommandDetails command(String id, String deviceCode, String commandData) {
    CommandDetails details = new CommandDetails();
    details.setCommandId(id);
    details.setSerialNo("SN1");
    details.setDeviceCode(deviceCode);
    details.setModelId("MODEL1");
    details.setCommandData(commandData);
    details.setTimestamp(TS);
    details.setEnvironment(Environment.QA);
    details.setDallaVanVersion("1.0.2");
    return details;
  }

  /** Stores what registration gives SN1: its device code, its key and a certificate of it. */
  public static KeyPair register(String deviceCode, Date certNotAfter) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair key = generator.generateKeyPair();
    Properties data = new Properties();
    data.setProperty("deviceCode", deviceCode);
    data.setProperty("customerCode", "CUST0");
    data.setProperty("deviceKey", Base64.toBase64String(key.getPrivate().getEncoded()));
    data.setProperty("signedDeviceCert", RdmServerStandIn.issueDeviceCert(key.getPublic(),
        key.getPrivate(), deviceCode, certNotAfter));
    DeviceService.getInstance().saveDeviceData(appDir(), "SN1", data);
    return key;
  }

  /** Encrypts command data for the device key as CommandDecryptor opens it. */
  public static void encrypt(CommandDetails details, PublicKey deviceKey, String plain)
      throws Exception {
    byte[] sessionKey = new byte[32];
    Arrays.fill(sessionKey, (byte) 7);
    byte[] ts = TS.getBytes(StandardCharsets.UTF_8);
    Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"),
        new GCMParameterSpec(128, Arrays.copyOfRange(ts, ts.length - 12, ts.length)));
    aes.updateAAD(Arrays.copyOfRange(ts, ts.length - 16, ts.length));
    byte[] data = aes.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    details.setCommandData(Base64.toBase64String(data));
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, deviceKey);
    details.setEncSessionKey(Base64.toBase64String(rsa.doFinal(sessionKey)));
  }

  /**
   * The commands completed since the last call, as command id to error message; their events are
   * removed.
   */
  public static Map<Object, Object> completions() throws Exception {
    DeviceEventDb db = DeviceEventDb.getInstance();
    Map<Object, Object> completions = new HashMap<>();
    CacheEntryDetails[] batch;
    while ((batch = db.getDeviceEvents()).length > 0) {
      int[] ids = new int[batch.length];
      for (int i = 0; i < batch.length; i++) {
        ids[i] = batch[i].getId();
        assertEquals("COMMAND_COMPLETED", batch[i].getEventType());
        Map<?, ?> completion = new ObjectMapper().readValue(batch[i].getEventData(), Map.class);
        completions.put(completion.get("commandId"), completion.get("errorMessage"));
      }
      db.deleteDeviceEvents(ids);
    }
    return completions;
  }
}
