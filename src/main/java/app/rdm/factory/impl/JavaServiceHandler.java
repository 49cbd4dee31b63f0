package app.rdm.factory.impl;

import app.rdm.service.ServiceHandler;

/**
 * ServiceHandler of the Java runtime.
 */
public class JavaServiceHandler implements ServiceHandler {
}
