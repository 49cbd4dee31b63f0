package app.rdm.factory.impl;

import app.rdm.factory.command.KeyCommand;

/**
 * KeyCommand of the Java runtime.
 */
public class JavaKeyService implements KeyCommand {
}
