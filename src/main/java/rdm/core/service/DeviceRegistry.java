package rdm.core.service;

import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.DeviceRegistrationRequestParams;
import com.soldevia.rdm.security.models.DeviceRegistrationResponse;
import com.soldevia.rdm.security.models.OtpRequiredRequestParams;

import rdm.client.lib.core.exception.CommandException;

/**
 * Registers a device with the RDM server of the chosen environment.
 */
public interface DeviceRegistry {

  void setEnvironment(Environment environment);

  void setSafetyNetApiKey(String apiKey);

  void setPlatform(String platform);

  /**
   * Keeps the device's details for the requests that follow; nothing is sent.
   */
  void initialize(String serialNo, String hostId, String modelId, String version, String serviceId);

  boolean isOtpRequired(OtpRequiredRequestParams params) throws CommandException;

  DeviceRegistrationResponse registerDevice(DeviceRegistrationRequestParams params) throws CommandException;
}
