package app.rdm.factory.impl;

import app.rdm.factory.command.RegistrationCommand;

/**
 * RegistrationCommand of the Java runtime.
 */
public class JavaRegistrationService implements RegistrationCommand {
}
