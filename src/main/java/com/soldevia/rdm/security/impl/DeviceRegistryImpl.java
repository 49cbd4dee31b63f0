package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.device.DeviceService;
import rdm.client.lib.core.exception.CommandException;
import rdm.core.service.DeviceRegistry;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;

import org.bouncycastle.util.encoders.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Properties;

/**
 * Registers devices with the RDM server and keeps what registration gives each device in
 * DeviceService, under the app directory it is made with.
 */
public class DeviceRegistryImpl implements DeviceRegistry {

  private final String appDirPath;
  private final ObjectMapper mapper = new ObjectMapper();
  private Environment environment;
  private String safetyNetApiKey;
  private String platform;
  private String serialNo;
  private String hostId;
  private String modelId;
  private String version;
  private String serviceId;

  /**
   * Throws without an app directory, since the device data would otherwise land relative to the
   * working directory.
   */
  public DeviceRegistryImpl(String appDirPath) throws CommandException {
    if (appDirPath == null) {
      throw new CommandException("No app directory for the device registry.");
    }
    this.appDirPath = appDirPath;
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  /**
   * Picks the server configuration; without one, the configuration falls back to PRODUCTION.
   */
  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  /**
   * The key is kept; registration here sends no SafetyNet attestation.
   */
  @Override
  public void setSafetyNetApiKey(String apiKey) {
    this.safetyNetApiKey = apiKey;
  }

  @Override
  public void setPlatform(String platform) {
    this.platform = platform;
  }

  /**
   * Nothing is sent: the values fill in what later requests leave out.
   */
  @Override
  public void initialize(String serialNo, String hostId, String modelId, String version, String serviceId) {
    this.serialNo = serialNo;
    this.hostId = hostId;
    this.modelId = modelId;
    this.version = version;
    this.serviceId = serviceId;
  }

  /**
   * True when the device has data stored and is not suspended.
   */
  public boolean isDeviceRegistered(String serialNo) throws CommandException {
    DeviceService deviceService = DeviceService.getInstance();
    if (!deviceService.getSerialNumbers(appDirPath).contains(serialNo)) {
      return false;
    }
    Properties deviceData = deviceService.loadDeviceData(appDirPath, serialNo);
    return !"true".equals(deviceData.getProperty("suspended"));
  }

  /**
   * Asks the token requisite address of the environment; the answer's otpRequired says it.
   */
  @Override
  public boolean isOtpRequired(OtpRequiredRequestParams params) throws CommandException {
    RdmUtils.logInfo("Device Registration - Sending OTP requisite request.");
    String url = RdmUtils.getConfigValue("rdm.token.requisite.url", environment);
    String answer = send(url, requestBody(params), params.getSerialNo());
    try {
      return mapper.readTree(answer).path("otpRequired").asBoolean();
    } catch (IOException e) {
      throw new CommandException(e);
    }
  }

  /**
   * Sends the request with the public part of a key pair made here. When the server answers
   * "success", its device code, signed device certificate and UIDAI key are stored with the
   * private part, replacing what the device had.
   */
  @Override
  public DeviceRegistrationResponse registerDevice(DeviceRegistrationRequestParams params) throws CommandException {
    RdmUtils.logInfo("Device Registration - Sending registration request.");
    KeyPair deviceKey = generateDeviceKey();
    ObjectNode body = requestBody(params);
    body.put("devicePublicKey", Base64.toBase64String(deviceKey.getPublic().getEncoded()));
    String url = RdmUtils.getConfigValue("rdm.registration.url", environment);
    String answer = send(url, body, params.getSerialNo());
    DeviceRegistrationResponse response;
    try {
      response = mapper.readValue(answer, DeviceRegistrationResponse.class);
    } catch (IOException e) {
      throw new CommandException(e);
    }
    if ("success".equals(response.getStatus())) {
      if (response.getDeviceCode() == null || response.getSignedDeviceCert() == null || response.getUidaiKey() == null) {
        throw new CommandException("Registration answer lacks the device data of " + params.getSerialNo());
      }
      Properties deviceData = new Properties();
      deviceData.setProperty("deviceCode", response.getDeviceCode());
      deviceData.setProperty("signedDeviceCert", response.getSignedDeviceCert());
      deviceData.setProperty("deviceKey", Base64.toBase64String(deviceKey.getPrivate().getEncoded()));
      deviceData.setProperty("uidaiKey", response.getUidaiKey());
      DeviceService.getInstance().saveDeviceData(appDirPath, params.getSerialNo(), deviceData);
    }
    return response;
  }

  private KeyPair generateDeviceKey() throws CommandException {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (GeneralSecurityException e) {
      throw new CommandException("Unable to generate the device key.", e);
    }
  }

  private ObjectNode requestBody(Object params) {
    ObjectNode body = mapper.valueToTree(params);
    fill(body, "serialNo", serialNo);
    fill(body, "hostId", hostId);
    fill(body, "modelId", modelId);
    fill(body, "dallaVanVersion", version);
    fill(body, "dallaVanId", serviceId);
    fill(body, "platform", platform);
    return body;
  }

  private static void fill(ObjectNode body, String name, String value) {
    if (value != null && !body.hasNonNull(name)) {
      body.put(name, value);
    }
  }

  private String send(String url, ObjectNode body, String messageId) throws CommandException {
    RdmHttpClient httpClient = new RdmHttpClient(url);
    return httpClient.sendRequest(url, body.toString(), "POST", environment, messageId);
  }
}
