/*
 * Builds, signs and sends device key-rotation requests to a server and parses each JSON reply into
 * a TokenRotationServerResponse. sendKeyRotationRequest POSTs the device's key data.
 * updateDeviceKey PUTs a signed status record for a transaction id to the endpoint plus "/" plus
 * that id. Both serialize through toKeyRotationJson, push the timeout, app id and session id held
 * in this object onto the shared RdmHttpClient before sending, and read a per-serial debug flag
 * from server config to decide whether payloads and replies are logged. The concatenating helpers
 * produce the exact strings fed to CryptoHelper for signing and verification, so field order in
 * them must stay fixed.
 */
package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.exception.CommandException;
import app.rdm.factory.ComponentFactory;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;
import com.soldevia.rdm.security.models.RegisterDeviceData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class KeyRotationClient
{
  /**
   * Used for config lookups and passed to every crypto and HTTP call; it must be set before a
   * send, since both send methods call environment.name() on it.
   */
  private Environment environment;

  private String serverUrl = null;

  /**
   * Created once in the constructor and reused by both send methods, which reapply timeout, app id
   * and session id right before each request, so setter changes take effect on the next send.
   */
  RdmHttpClient httpClient = null;

  private int timeout;

  private String sessionId;

  /**
   * Registers the Bouncy Castle provider once per class load, before any instance's CryptoHelper
   * runs; a repeat addProvider of the same provider name is ignored by the JDK.
   */
  static
  {
    Security.addProvider(new BouncyCastleProvider());
  }

  CryptoHelper crypto = new CryptoHelper();

  private String appId;
  protected KeyRotationClient(String serverUrl)
  {
    this.serverUrl = serverUrl;
    httpClient = new RdmHttpClient(serverUrl);
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  protected void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Delegates to CryptoHelper with this client's server URL and environment, rewrapping any
   * CommandException in a new one.
   */
  public boolean verifySignature(String signedData, String base64EncodedSign)
    throws CommandException
  {
    try
    {
      return this.crypto.verifySignature(serverUrl, signedData, base64EncodedSign, environment);
    } catch (CommandException ex) {
      throw new CommandException(ex);
    }
  }
  /**
   * The compliance level falls back to "L0" when the caller gives none, and NON_NULL inclusion
   * omits every null field, so unset SafetyNet or error fields do not appear in the JSON.
   */
  private String toKeyRotationJson(RegisterDeviceData keyData, String keyGenType, String tenantPublicKeyId, KeyRotationRequestParams keyRotationParams) throws CommandException {
    KeyRotationData krd = new KeyRotationData();
    krd.setDeviceKeyData(keyData);
    krd.setKeyGenType("clientSide");
    krd.setTenantPublicKeyId(tenantPublicKeyId);
    krd.setHostId(keyRotationParams.getHostId());
    krd.setDallaVanVersion(keyRotationParams.getDallaVanVersion());
    krd.setSafetyNetResponse(keyRotationParams.getSafetyNetResponse());
    krd.setSafetyNetErrorCode(keyRotationParams.getSafetyNetErrorCode());
    krd.setSafetyNetErrorMessage(keyRotationParams.getSafetyNetErrorMessage());

    krd.setComplianceLevel(keyRotationParams.getComplianceLevel() != null ? keyRotationParams.getComplianceLevel() : "L0");
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      return mapper.writeValueAsString(krd);
    } catch (JsonProcessingException ex) {
      throw new CommandException(ex);
    }
  }
  protected TokenRotationServerResponse sendKeyRotationRequest(String serverEndPoint, RegisterDeviceData keyData, KeyRotationRequestParams keyRotationParams)
    throws CommandException
  {
    RdmUtils.logInfo("Device Key Rotation - Sending Key Rotation Request to Server.");
    // The device code doubles as the message id handed to sendRequest.
    String messageId = keyData.getDeviceCode();
    String tenantPublicKeyId = RdmUtils.getConfigValue("tenant.public.key.id", environment);

    String data = toKeyRotationJson(keyData, "clientSide", tenantPublicKeyId, keyRotationParams);

    TokenRotationServerResponse response = null;

    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Key is per device serial and environment, e.g. serial "SN1" in STAGING gives
    // "enable.debug.logs.SN1.STAGING"; parseBoolean yields false for null or any text other than
    // "true" in any case, so logging stays off unless the server says true.
    String CACHE_KEY = "enable.debug.logs." + keyData.getSerialNo() + "." + environment.name();
    boolean ENABLE_DEBUG = Boolean.parseBoolean(RdmUtils.getServerConfigValue(serverUrl, CACHE_KEY, "enable.debug.logs", environment));

    RdmUtils.logDebug("Device Key Rotation - Post request data:" + data, ENABLE_DEBUG);

    // All three values are copied onto the shared client on every call because another request may
    // have changed them since.
    this.httpClient.setTimeout(this.timeout);

    this.httpClient.setAppId(this.appId);

    this.httpClient.setSessionId(this.sessionId);

    String keyRotationResponse = this.httpClient.sendRequest(serverEndPoint, data, "POST",environment, messageId);

    RdmUtils.logDebug("Device Key Rotation - Post request server response:" + keyRotationResponse, ENABLE_DEBUG);
    // JsonParseException and JsonMappingException are both IOExceptions; every parse failure,
    // including an empty or non-JSON reply, surfaces as CommandException.
    try
    {
      response = objectMapper.readValue(keyRotationResponse, TokenRotationServerResponse.class);
    }
    catch (JsonParseException ex) {
      throw new CommandException(ex);
    }
    catch (JsonMappingException ex) {
      throw new CommandException(ex);
    }
    catch (IOException ex) {
      throw new CommandException(ex);
    }
    return response;
  }

  /**
   * Builds a "success" status record, signs it with the given private key, attaches the Base64
   * signature and PUTs the JSON to the transaction's URL.
   */
  public TokenRotationServerResponse updateDeviceKey(String serverEndPoint, RSAPrivateKey rsaPrivateKey, String txnId, KeyRotationRequestParams keyRotationParams, String deviceCode)
    throws CommandException
  {
    RdmUtils.logInfo("Device Key Rotation - Sending update(PUT) new key request.");
    // Read once so the same timestamp is both in the signed string and in the JSON sent, letting
    // the receiver rebuild the identical signature input.
    long currentTime = System.currentTimeMillis();
    RegisterDeviceData registerDeviceData = new RegisterDeviceData();
    registerDeviceData.setModelId(keyRotationParams.getModelId());
    registerDeviceData.setDeviceCode(deviceCode);
    registerDeviceData.setTimestamp(currentTime);
    registerDeviceData.setTxnId(txnId);
    registerDeviceData.setStatus("success");
    registerDeviceData.setErrorMessage("");

    // The signature is computed before setSignature, so the signature field is never part of its
    // own input.
    String data = buildSignatureInput(registerDeviceData);
    byte[] signature = signData(rsaPrivateKey, data);

    registerDeviceData.setSignature(new String(Base64.encode(signature)));

    String tenantPublicKeyId = RdmUtils.getConfigValue("tenant.public.key.id", environment);
    String jsonData = toKeyRotationJson(registerDeviceData, "clientSide", tenantPublicKeyId, keyRotationParams);

    TokenRotationServerResponse response = null;

    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // Uses the serial from keyRotationParams, while sendKeyRotationRequest takes it from keyData.
    String CACHE = "enable.debug.logs." + keyRotationParams.getSerialNo() + "." + environment.name();
    boolean ENABLE_DEBUG = Boolean.parseBoolean(RdmUtils.getServerConfigValue(this.serverUrl, CACHE, "enable.debug.logs", this.environment));
    RdmUtils.logDebug("Device Key Rotation - PUT request data:" + jsonData, ENABLE_DEBUG);

    this.httpClient.setTimeout(this.timeout);

    this.httpClient.setAppId(this.appId);

    this.httpClient.setSessionId(this.sessionId);
    // E.g. endpoint "E" and txnId "T42" give the URL "E/T42"; the device code is the message id
    // here.
    String keyRotationResponse = this.httpClient.sendRequest(serverEndPoint + "/" + txnId, jsonData, "PUT", environment, deviceCode);

    RdmUtils.logDebug("Device Key Rotation - PUT request server response:" + keyRotationResponse, ENABLE_DEBUG);
    try
    {
      response = objectMapper.readValue(keyRotationResponse, TokenRotationServerResponse.class);
    }
    catch (JsonParseException ex) {
      throw new CommandException(ex);
    }
    catch (JsonMappingException ex) {
      throw new CommandException(ex);
    }
    catch (IOException ex) {
      throw new CommandException(ex);
    }
    return response;
  }

  /**
   * Encodes the new public key's modulus and exponent with RdmUtils.encodeBigInteger; txnId,
   * status and signature are left unset on the result.
   */
  protected RegisterDeviceData buildRegisterDeviceData(KeyRotationRequestParams keyRotationParams, RSAPublicKey rsaPublicKey, long timestamp, String deviceCode)
  {
    String deviceNewKeyModulas = RdmUtils.encodeBigInteger(rsaPublicKey.getModulus());
    String devicePublicExponent = RdmUtils.encodeBigInteger(rsaPublicKey.getPublicExponent());
    RegisterDeviceData registerDeviceData = new RegisterDeviceData();
    registerDeviceData.setModelId(keyRotationParams.getModelId());
    registerDeviceData.setDeviceCode(deviceCode);
    registerDeviceData.setNewDeviceKeyModulas(deviceNewKeyModulas);
    registerDeviceData.setNewDeviceKeyPublicExponent(devicePublicExponent);
    registerDeviceData.setTimestamp(timestamp);
    return registerDeviceData;
  }

  /**
   * Concatenates with no separators in a fixed order; the four trailing optional fields become
   * empty text when null, whereas a null among the earlier fields is rendered as "null" by string
   * concatenation.
   */
  protected String buildSignedDataString(TRDeviceResponseData resData) {
    return resData.getTxnId() + resData.getStatus() + resData.getUidaiKeyModulas() + resData.getUidaiKeyPublicExponent() + resData.getUidaiCI() + resData.getSignedDeviceCert() + resData.getDeviceCode() + resData.getTimestamp() + (resData.getNonce() != null ? resData.getNonce() : "") + (resData.getUidaiPreProdCI() != null ? resData.getUidaiPreProdCI() : "") + (resData.getUidaiPreProdKeyModulas() != null ? resData.getUidaiPreProdKeyModulas() : "") + (resData.getUidaiPreProdKeyPublicExponent() != null ? resData.getUidaiPreProdKeyPublicExponent() : "");
  }

  /**
   * Order is model id, device code, timestamp, modulus, exponent, with no separators.
   */
  protected String buildNewKeyData(RegisterDeviceData keyData) {
    return keyData.getModelId() + keyData.getDeviceCode() + keyData.getTimestamp() + keyData.getNewDeviceKeyModulas() + keyData.getNewDeviceKeyPublicExponent();
  }

  /**
   * Delegates to CryptoHelper.sign and rewraps any CommandException.
   */
  public byte[] signData(PrivateKey privateKey, String signedData)
    throws CommandException
  {
    try
    {
      return this.crypto.sign(privateKey, signedData);
    } catch (CommandException ex) {
      throw new CommandException(ex);
    }
  }

  /**
   * Order is model id, device code, timestamp, status, txn id, matching no other helper here.
   */
  protected String buildResponseSummary(TRDeviceResponseData responseData) {
    return responseData.getModelId() + responseData.getDeviceCode() + responseData.getTimestamp() + responseData.getStatus() + responseData.getTxnId();
  }

  /**
   * Fields join with no separators, e.g. "M1", "D1", 1000, "T1", "ok", "E" give "M1D11000T1okE";
   * updateDeviceKey signs exactly this string.
   */
  public String buildSignatureInput(RegisterDeviceData registerDeviceData) {
    return registerDeviceData.getModelId() + registerDeviceData.getDeviceCode() + registerDeviceData.getTimestamp() + registerDeviceData.getTxnId() + registerDeviceData.getStatus() + registerDeviceData.getErrorMessage();
  }

  /**
   * Any exception from the device service, checked or not, becomes a CommandException with a fixed
   * message.
   */
  protected PrivateKey readPrivateKey(String serialNumber, String pinCode) throws CommandException {
    try {
      return ComponentFactory.getDeviceService().getPrivateKey(serialNumber, pinCode);
    } catch (Exception e) {
      throw new CommandException("Read private key exception.", e);
    }
  }
  public void setAppId(String appId) {
    this.appId = appId;
  }
}
