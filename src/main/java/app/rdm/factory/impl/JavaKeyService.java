package app.rdm.factory.impl;

import app.rdm.factory.command.SafetyCommand;

/**
 * SafetyCommand of the Java runtime.
 */
public class JavaKeyService implements SafetyCommand {
}
