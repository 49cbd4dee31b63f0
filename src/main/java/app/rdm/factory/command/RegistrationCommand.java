package app.rdm.factory.command;

/**
 * What ComponentFactory.getRegistrationService returns; the program calls none of its members.
 */
public interface RegistrationCommand {
}
