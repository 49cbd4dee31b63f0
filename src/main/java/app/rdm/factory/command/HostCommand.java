package app.rdm.factory.command;

/**
 * What ComponentFactory.getHostService returns; the program calls none of its members.
 */
public interface HostCommand {
}
