package b.a.b.a.a;

import app.rdm.factory.command.RegistrationCommand;

/**
 * RegistrationCommand of the Android runtime; ComponentFactory loads it by this name.
 */
public class f implements RegistrationCommand {
}
