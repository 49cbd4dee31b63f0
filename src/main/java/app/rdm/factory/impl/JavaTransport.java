package app.rdm.factory.impl;

import app.rdm.service.TransportService;

/**
 * TransportService of the Java runtime.
 */
public class JavaTransport implements TransportService {
}
