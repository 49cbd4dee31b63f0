package b.a.b.a.a;

import app.rdm.service.TelemetryGateway;

/**
 * TelemetryGateway of the Android runtime; ComponentFactory loads it by this name.
 */
public class g implements TelemetryGateway {
}
