package app.rdm.service;

/**
 * What ComponentFactory.getTransport returns; the program calls none of its members.
 */
public interface TransportService {
}
