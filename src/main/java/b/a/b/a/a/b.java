package b.a.b.a.a;

import app.rdm.factory.command.HostCommand;

/**
 * HostCommand of the Android runtime; ComponentFactory loads it by this name.
 */
public class b implements HostCommand {
}
