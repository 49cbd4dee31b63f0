package reader.comm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.reader.comm.ReaderThread;
import app.reader.comm.Response;
import app.reader.comm.ResponseListener;
import app.reader.comm.StreamThread;
import app.reader.comm.WriteThread;

/**
 * A link to a device, run on the main thread. The connection thread, each reader and each write
 * send one message here, and this turns it into a call on the listener.
 */
public abstract class CommConnection extends Handler {

  // The connection thread's message; every thread replaces its what with 101 on failure.
  protected static final int CONNECTED = 1;
  protected static final int FAILED = 101;
  private static final int RESPONSE = 2;
  private static final int WRITTEN = 3;

  private final ResponseListener listener;
  private final boolean hasResponse;
  protected StreamThread thread;
  private boolean connected = false;
  private boolean closed = false;

  public CommConnection(ResponseListener listener, boolean hasResponse) {
    super(Looper.getMainLooper());
    this.listener = listener;
    this.hasResponse = hasResponse;
  }

  /**
   * Sets thread to the connection thread and starts it with a message of what 1.
   */
  public abstract void startConnecting();

  /**
   * Writes the data on a thread of its own. Once written, progress goes to onProgress.
   */
  public void write(byte[] data, int progress) {
    Message msg = obtainMessage(WRITTEN, progress, 0);
    new WriteThread(thread.getOutputStream(), new Response((byte) 0, (byte) 0, data), msg).start();
  }

  /**
   * Closes the link. Messages that arrive later reach no listener.
   */
  public boolean close() {
    closed = true;
    return thread.close();
  }

  // A reader reads one reply, so each reply starts the next reader.
  private void read() {
    new ReaderThread(thread.getInputStream(), obtainMessage(RESPONSE)).start();
  }

  @Override
  public void handleMessage(Message msg) {
    if (closed) {
      // A link that comes up after close() is shut at once.
      if (msg.what == CONNECTED) {
        thread.close();
      }
      return;
    }
    switch (msg.what) {
      case CONNECTED:
        connected = true;
        listener.onConnected();
        break;
      case RESPONSE:
        listener.onResponse((Response) msg.obj);
        break;
      case WRITTEN:
        listener.onProgress(msg.arg1);
        return;
      case FAILED:
        // Before the link is up this is a failed connection; after it, a dropped link.
        if (connected) {
          close();
          listener.onDisconnected();
        } else {
          listener.onError(FAILED, "Failed to connect");
        }
        return;
      default:
        return;
    }
    if (hasResponse && !closed) {
      read();
    }
  }
}
