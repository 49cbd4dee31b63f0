package b.a.b.a.a;

import app.rdm.factory.command.SafetyCommand;

/**
 * SafetyCommand of the Android runtime; ComponentFactory loads it by this name.
 */
public class a implements SafetyCommand {
}
