package app.rdm.factory.impl;

import app.rdm.factory.command.DeviceCommand;

import java.security.PrivateKey;

import rdm.client.lib.core.device.crypto.CommandDecryptor;
import rdm.client.lib.core.exception.CommandException;

/**
 * DeviceCommand of the Java runtime: reads the device key that registration stored under the app
 * directory. The key is stored unprotected, so the PIN is not used.
 */
public class JavaDeviceService implements DeviceCommand {

    /**
     * The app directory of a Java process is its working directory.
     */
    protected String getAppDirPath() {
        return System.getProperty("user.dir");
    }

    @Override
    public PrivateKey getPrivateKey(String serialNo, String pin) throws CommandException {
        return new CommandDecryptor().getDeviceKey(getAppDirPath(), serialNo);
    }
}
