package app.rdm.factory.impl;

import app.rdm.factory.command.SafetyCommand;

/**
 * SafetyCommand of the Java runtime.
 */
public class JavaSafetyService implements SafetyCommand {
}
