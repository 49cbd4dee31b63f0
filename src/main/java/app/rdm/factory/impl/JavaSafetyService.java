package app.rdm.factory.impl;

import app.rdm.factory.command.DeviceCommand;

/**
 * DeviceCommand of the Java runtime.
 */
public class JavaSafetyService implements DeviceCommand {
}
