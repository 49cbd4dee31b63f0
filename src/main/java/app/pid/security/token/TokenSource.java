/*
 * Declares a single accessor returning an environment name as text.
 */
package app.pid.security.token;

public interface TokenSource {

    String getEnvironment();
}
