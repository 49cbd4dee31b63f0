package b.a.b.a.a;

import app.rdm.factory.command.KeyCommand;

/**
 * KeyCommand of the Android runtime; ComponentFactory loads it by this name.
 */
public class e implements KeyCommand {
}
