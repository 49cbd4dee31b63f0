package bluetooth.connection;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import app.reader.comm.ResponseListener;

/**
 * Connects to a single Bluetooth device over an RFCOMM socket.
 */
public class DeviceConnection extends SppConnectionBase {

  private final BluetoothDevice device;

  public DeviceConnection(ResponseListener listener, boolean hasResponse, BluetoothDevice device) {
    super(listener, hasResponse);
    this.device = device;
  }

  @Override
  public void startConnecting() {
    // The message starts as CONNECTED. RfcommConnection changes it to FAILED on failure and sends
    // it when done.
    Message msg = obtainMessage(CONNECTED);
    thread = new RfcommConnection(device, msg);
    thread.start();
  }
}
