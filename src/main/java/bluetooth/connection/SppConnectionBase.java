package bluetooth.connection;

import android.os.Message;

import reader.comm.CommConnection;
import app.reader.comm.ResponseListener;

import java.util.UUID;

/**
 * Base for connections that use the Serial Port Profile. Subclasses supply startConnecting and
 * share the SPP UUID below.
 */
public abstract class SppConnectionBase extends CommConnection {

  // Standard Serial Port Profile UUID
  public static final UUID
      SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  /**
   * Constructs a SppConnectionBase object with the supplied paramters.
   */
  public SppConnectionBase(ResponseListener listener, boolean hasResponse) {
    super(listener, hasResponse);
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
  }
}
