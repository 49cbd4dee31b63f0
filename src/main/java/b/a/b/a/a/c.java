package b.a.b.a.a;

import app.rdm.service.TransportService;

/**
 * TransportService of the Android runtime; ComponentFactory loads it by this name.
 */
public class c implements TransportService {
}
