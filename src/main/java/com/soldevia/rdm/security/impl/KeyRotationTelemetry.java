package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.RegisterDeviceData;

import org.bouncycastle.util.encoders.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Properties;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.exception.CommandException;
import rdm.client.lib.core.telemetry.TelemetryRequest;

/**
 * Rotates a registered device's key with the RDM server at the configured key rotation address
 * ("rdm.keyrotation.url" of the environment).
 */
public class KeyRotationTelemetry extends TelemetryRequest {

  private static final int TIMEOUT = 30000;

  private final String appDirPath;
  private final CommandDecryptor decryptor = new CommandDecryptor();

  public KeyRotationTelemetry(String appDirPath) {
    this.appDirPath = appDirPath;
  }

  /**
   * Makes a new RSA key and POSTs its public part, signed with the current device key. The
   * server's signed reply gives the transaction and the new signed device certificate; both are
   * kept with the new key, and the outcome is then confirmed with a PUT signed with the new key.
   * The request id goes as the session id, and the RD service version, when params has none.
   */
  @Override
  public void send(KeyRotationRequestParams params) throws CommandException {
    String serverUrl = RdmUtils.getConfigValue("rdm.keyrotation.url", environment);
    KeyRotationClient client = new KeyRotationClient(serverUrl);
    client.setEnvironment(environment);
    client.setSessionId(requestId);
    client.setTimeout(TIMEOUT);
    if (params.getDallaVanVersion() == null) {
      params.setDallaVanVersion(dallaVanVersion);
    }
    String serialNo = params.getSerialNo();
    String deviceCode = decryptor.getDeviceCode(appDirPath, serialNo);

    KeyPair newKey = newKeyPair();
    RegisterDeviceData keyData = client.buildRegisterDeviceData(params,
        (RSAPublicKey) newKey.getPublic(), System.currentTimeMillis(), deviceCode);
    keyData.setSerialNo(serialNo);
    byte[] signature = client.signData(client.readPrivateKey(serialNo, null),
        client.buildNewKeyData(keyData));
    keyData.setSignature(Base64.toBase64String(signature));
    TRDeviceResponseData resData = checkReply(client,
        client.sendKeyRotationRequest(serverUrl, keyData, params));

    DeviceService deviceService = DeviceService.getInstance();
    Properties deviceData = deviceService.loadDeviceData(appDirPath, serialNo);
    deviceData.setProperty("deviceKey", Base64.toBase64String(newKey.getPrivate().getEncoded()));
    deviceData.setProperty("signedDeviceCert", resData.getSignedDeviceCert());
    deviceService.saveDeviceData(appDirPath, serialNo, deviceData);

    checkReply(client, client.updateDeviceKey(serverUrl, (RSAPrivateKey) newKey.getPrivate(),
        resData.getTxnId(), params, deviceCode));
  }

  /**
   * The reply's data, when it has some and the RDM server's signature over it verifies.
   */
  private TRDeviceResponseData checkReply(KeyRotationClient client,
      TokenRotationServerResponse response) throws CommandException {
    TRDeviceResponseData resData = response.getData();
    if (resData == null) {
      throw new CommandException("Key rotation refused: " + response.getErrorMessage());
    }
    if (!client.verifySignature(client.buildSignedDataString(resData), resData.getSignature())) {
      throw new CommandException("Key rotation reply is not signed by the RDM server.");
    }
    return resData;
  }

  private static KeyPair newKeyPair() throws CommandException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new CommandException(e);
    }
  }
}
