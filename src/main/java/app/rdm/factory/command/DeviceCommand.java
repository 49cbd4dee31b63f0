package app.rdm.factory.command;

import java.security.PrivateKey;

import rdm.client.lib.core.exception.CommandException;

/**
 * The device-side service ComponentFactory.getDeviceService returns: access to a device's key.
 */
public interface DeviceCommand {

    PrivateKey getPrivateKey(String serialNo, String pin) throws CommandException;
}
