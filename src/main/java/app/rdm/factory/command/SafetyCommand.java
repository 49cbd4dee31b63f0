package app.rdm.factory.command;

/**
 * What ComponentFactory.getSafetyService returns; the program calls none of its members.
 */
public interface SafetyCommand {
}
