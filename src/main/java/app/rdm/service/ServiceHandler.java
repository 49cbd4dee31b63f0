package app.rdm.service;

/**
 * What ComponentFactory.getServiceHandler returns; the program calls none of its members.
 */
public interface ServiceHandler {
}
