/*
 * Runs on its own thread. A subclass builds and connects the socket in createSocket, then the
 * socket's streams are copied into the inherited input and output fields and the inherited message
 * is sent. The message goes out on success and on failure alike; failure is marked only by setting
 * its what code to 101.
 */
package bluetooth.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import app.reader.comm.StreamThread;

import java.io.IOException;

/**
 * A connection thread to establish a BluetoothSocket and manage the streams.
 */
public abstract class BluetoothSocketConnection extends StreamThread {

  BluetoothSocket socket;

  protected BluetoothSocketConnection(Message msg) {
    super(msg);
  }

  /**
   * Retrieves the input and output streams from the connected socket.
   */
  private boolean openStreams() {
    if (socket == null) return false;
    try {
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  @Override
  public boolean close() {
    boolean ok = super.close();
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        ok = false;
      }
    }
    return ok;
  }

  @Override
  public void run() {
    Log.i("BluetoothConnection", "start connecting");
    createSocket();
    if ((socket == null) || !openStreams()) {
      Log.e("BluetoothConnection", "Failed to connect");
      message.what = 101;
    }
    message.sendToTarget();
  }

  /**
   * Implementations signal failure by leaving socket null, which makes run mark the message as
   * failed.
   */
  protected abstract void createSocket();
}
