package app.rdm.factory.impl;

import app.rdm.service.TelemetryGateway;

/**
 * TelemetryGateway of the Java runtime.
 */
public class JavaTelemetryGateway implements TelemetryGateway {
}
