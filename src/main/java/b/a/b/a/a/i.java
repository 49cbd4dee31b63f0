package b.a.b.a.a;

import app.rdm.service.ServiceHandler;

/**
 * ServiceHandler of the Android runtime; ComponentFactory loads it by this name.
 */
public class i implements ServiceHandler {
}
