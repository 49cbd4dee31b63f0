package app.rdm.factory.impl;

import app.rdm.factory.command.HostCommand;

/**
 * HostCommand of the Java runtime.
 */
public class JavaHostService implements HostCommand {
}
