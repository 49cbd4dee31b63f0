package app.rdm.factory.command;

/**
 * What ComponentFactory.getKeyService returns; the program calls none of its members.
 */
public interface KeyCommand {
}
