package rdm.client.lib.core.device.command;

import com.soldevia.rdm.security.core.models.CommandDetails;

/**
 * Carries out one RDM command for a device. ComponentFactory picks the implementation by command
 * name; each one reports the command's completion itself.
 */
public interface CommandExecutor {

  void executeCommand(CommandDetails commandDetails, String appDirPath, String deviceId,
      String customerCode, int envId, String modelId);
}
