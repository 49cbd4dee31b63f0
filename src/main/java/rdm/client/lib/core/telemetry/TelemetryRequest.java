/*
 * A base for requests that a subclass completes in send. The setters only store the environment,
 * mode, dallaVanVersion and requestId in protected fields, so they must be called before send;
 * otherwise send sees null, or 0 for mode.
 */
package rdm.client.lib.core.telemetry;

import com.soldevia.rdm.security.impl.Environment;
import com.soldevia.rdm.security.models.KeyRotationRequestParams;

import rdm.client.lib.core.exception.CommandException;

/**
 * A request a device sends to the RDM server on a command's behalf.
 */
public abstract class TelemetryRequest {

  protected Environment environment;
  protected int mode;
  protected String dallaVanVersion;
  protected String requestId;

  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setDallaVanVersion(String dallaVanVersion) {
    this.dallaVanVersion = dallaVanVersion;
  }

  public void setRequestId(String requestId) {
    this.requestId = requestId;
  }

  public abstract void send(KeyRotationRequestParams params) throws CommandException;
}
