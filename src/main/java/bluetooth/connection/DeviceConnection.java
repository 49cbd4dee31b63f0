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
    // The message starts with what 1. RfcommConnection changes it to 101 on failure and sends it
    // when done.
    Message msg = obtainMessage(1);
    thread = new RfcommConnection(device, msg);
    thread.start();
  }
}
