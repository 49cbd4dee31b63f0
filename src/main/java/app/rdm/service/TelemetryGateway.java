package app.rdm.service;

/**
 * What ComponentFactory.getTelemetryGateway returns; the program calls none of its members.
 */
public interface TelemetryGateway {
}
