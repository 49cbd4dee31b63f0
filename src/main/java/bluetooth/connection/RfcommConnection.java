/*
 * Supplies the socket for the base connection thread. It creates an RFCOMM socket for one device,
 * tries to connect it up to six times, and leaves socket null when creation or every attempt
 * fails, so that run reports failure.
 */
package bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Message;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * A connection thread to establish a BluetoothSocket and manage the streams.
 */
public class RfcommConnection extends BluetoothSocketConnection {

  protected final BluetoothDevice device;

  public RfcommConnection(BluetoothDevice device, Message msg) {
    super(msg);
    this.device = device;
  }

  @Override
  protected void createSocket() {
    boolean connected;

    try {
      Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});

      socket = (BluetoothSocket) m.invoke(device, 1);
      // This socket replaces the reflective one, which is used again only if this call returns
      // null.
      socket = device.createRfcommSocketToServiceRecord(SppConnectionBase.SPP_UUID);

      if (socket == null) {
        socket = (BluetoothSocket) m.invoke(device, 1);
      }
    } catch (Exception e) {
      socket = null;
      return;
    }

    int i = 0;

    // Up to six connection attempts
    do {
      connected = true;

      try {
        if (socket != null) {
          socket.connect();
        } else {
          connected = false;
        }
      } catch (IOException ioex) {
        connected = false;
      }

      // The loop ends after the first connect that does not throw. A null socket fails every pass
      // without calling connect.
      i++;
    } while ((!connected) && (i < 6));

    if (!connected) {
      socket = null;
    }
  }


}
