/*
 * Runs KeyRotationClient against a local HTTP server and checks four things: the POST that sends a
 * new device key, the reply's signature, the PUT that follows, and the exact JSON field names
 * sent. setUp puts the server's public key into the QA setting and points the client, in QA, at
 * the server's /keyrotation path. post builds the key data from a new RSA key and sends it. The
 * server records requests in order, so index 0 is a test's first call.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.main.core.client.storage.cache.model.CacheEntry;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.RegisterDeviceData;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import rdm.client.lib.core.device.command.CommandFixture;
import rdm.server.RdmServerStandIn;
import rdm.store.db.ClientSettingsDb;

@RunWith(RobolectricTestRunner.class)
public class KeyRotationClientTest {

  /**
   * Jackson mapper used to read the request bodies the server recorded.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private RdmServerStandIn server;
  private KeyRotationClient client;
  private KeyPair newKey;

  @Before
  public void setUp() throws Exception {
    CommandFixture.startInfoScreen();
    server = new RdmServerStandIn();
    // The server's public key, as the client keeps it to check the server's replies.
    ClientSettingsDb settings = ClientSettingsDb.getInstance();
    // Deleting first means the insert below does not meet an earlier entry under the same key.
    settings.deleteSetting("device.public.key.QA");
    CacheEntry entry = new CacheEntry();
    entry.setKey("device.public.key.QA");
    entry.setValue(server.getPublicKey());
    settings.insertSetting(entry);
    client = new KeyRotationClient(server.url("/keyrotation"));
    // QA matches the .QA suffix of the setting written above.
    client.setEnvironment(Environment.QA);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    // New 2048-bit pair for each test: the public half goes into the POST and the private half
    // signs the PUT.
    newKey = generator.generateKeyPair();
  }

  @After
  public void stopServer() {
    server.close();
  }

  private static KeyRotationRequestParams params() {
    KeyRotationRequestParams params = new KeyRotationRequestParams();
    params.setModelId("MODEL1");
    params.setSerialNo("SN1");
    params.setHostId("HOST1");
    params.setDallaVanVersion("1.0.2");
    return params;
  }

  private TRDeviceResponseData post(KeyRotationRequestParams params) throws Exception {
    // DC1 is passed in here, and the reply is later checked to carry the same device code.
    RegisterDeviceData keyData = client.buildRegisterDeviceData(params,
        (RSAPublicKey) newKey.getPublic(), 1234L, "DC1");
    keyData.setSerialNo("SN1");
    return client.sendKeyRotationRequest(server.url("/keyrotation"), keyData, params).getData();
  }

  @Test
  public void rotationPostAndPutAgainstTheServer() throws Exception {
    TRDeviceResponseData posted = post(params());
    assertEquals("success", posted.getStatus());
    assertEquals("DC1", posted.getDeviceCode());
    // The reply's signature covers the status, so changing it to failure makes verification fail.
    assertTrue(client.verifySignature(client.buildSignedDataString(posted), posted.getSignature()));
    posted.setStatus("failure");
    assertFalse(
        client.verifySignature(client.buildSignedDataString(posted), posted.getSignature()));

    TRDeviceResponseData put = client.updateDeviceKey(server.url("/keyrotation"),
        (RSAPrivateKey) newKey.getPrivate(), posted.getTxnId(), params(), "DC1").getData();
    assertEquals(posted.getTxnId(), put.getTxnId());
    assertEquals("success", put.getStatus());
    // Index 1 is the PUT because the POST made by post is index 0.
    RdmServerStandIn.Request request = server.getRequests().get(1);
    assertEquals("PUT", request.method);
    assertEquals("/keyrotation/" + posted.getTxnId(), request.path);
    // The PUT is signed with the new key over the text buildSignatureInput joins.
    RegisterDeviceData sent = MAPPER.convertValue(
        MAPPER.readValue(request.body, Map.class).get("deviceKeyData"), RegisterDeviceData.class);
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initVerify(newKey.getPublic());
    signature.update(client.buildSignatureInput(sent).getBytes(StandardCharsets.UTF_8));
    // The sent signature is BouncyCastle Base64. Verifying it with the new public key over
    // buildSignatureInput's UTF-8 bytes ties the PUT to the rotated key.
    assertTrue(signature.verify(Base64.decode(sent.getSignature())));
  }

  @Test
  public void rotationRequestFieldNames() throws Exception {
    post(params());
    Map<?, ?> body = MAPPER.readValue(server.getRequests().get(0).body, Map.class);
    // Comparing TreeSets checks the exact set of keys regardless of order. Any extra field,
    // including the SafetyNet ones left unset here, would fail it.
    assertEquals(new TreeSet<>(Arrays.asList("deviceKeyData", "keyGenType", "tenantPublicKeyId",
        "hostId", "dallaVanVersion", "complianceLevel")), new TreeSet<>(body.keySet()));
    assertEquals(new TreeSet<>(Arrays.asList("modelId", "deviceCode", "serialNo", "timestamp",
        "newDeviceKeyModulas", "newDeviceKeyPublicExponent")),
        new TreeSet<>(((Map<?, ?>) body.get("deviceKeyData")).keySet()));
    assertEquals("clientSide", body.get("keyGenType"));
    assertEquals("L0", body.get("complianceLevel"));

    KeyRotationRequestParams params = params();
    params.setSafetyNetErrorCode(17);
    params.setSafetyNetErrorMessage("17: ");
    post(params);
    body = MAPPER.readValue(server.getRequests().get(1).body, Map.class);
    // Once an error code is set, both SafetyNet fields appear. Jackson reads 17 back as an
    // Integer, which equals the boxed 17.
    assertEquals(17, body.get("safetyNetErrorCode"));
    assertEquals("17: ", body.get("safetyNetErrorMessage"));
  }
}
