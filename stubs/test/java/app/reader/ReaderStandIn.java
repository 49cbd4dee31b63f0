/*
 * Stand-in for the Bluetooth fingerprint reader itself, a device. It is the far end of the RFCOMM
 * socket that RfcommConnection opens, played over Robolectric's shadow Bluetooth socket: it reads
 * the commands the app writes and answers each with the replies that a run sets. A data reply is
 * framed as ReaderThread reads it (status 0, identifier, length low, length high, data, and the
 * two CRC bytes ReaderThread reads more for its listed identifiers); a status reply is the four
 * header bytes alone, as ReaderThread reads no further when the status is not 0. By default it
 * answers ESC S r with the serial (0x4D), ESC S v with the record (0x4E) and ESC v with a capture
 * status (0x48); nothing else is canned.
 */
package app.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import bluetooth.connection.SppConnectionBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderStandIn {

  public static final byte[] SERIAL_COMMAND = {27, 83, 114};
  public static final byte[] RECORD_COMMAND = {27, 83, 118};
  public static final byte[] CAPTURE_COMMAND = {27, 118};

  // Identifiers whose data ReaderThread reads with two CRC bytes more.
  private static final int[] CRC_IDENTIFIERS = {0x00, 0x02, 0x03, 0x10, 0x15, 0x18, 0x35, 0x37,
      0x41, 0x6C, 0x6D, 0x6E, 0x6F, 0x7D, 0x7E, 0x7F, 0xF3};


  // The room of the pipe the app reads from (java.io.PipedInputStream's buffer).
  private static final int PIPE_SIZE = 1024;

  // A reply list of this one entry ends the talk: the link drops instead of answering.
  private static final byte[] DROP = new byte[0];

  private final Map<String, List<byte[]>> replies = new ConcurrentHashMap<>();
  private final List<byte[]> commands = Collections.synchronizedList(new ArrayList<>());
  private BluetoothSocket socket;
  private PipedInputStream fromApp;
  private PipedOutputStream toApp;

  public ReaderStandIn(String serial, String record) {
    reply(SERIAL_COMMAND, frame(0x4D, serial.getBytes(StandardCharsets.UTF_8)));
    reply(RECORD_COMMAND, frame(0x4E, record.getBytes(StandardCharsets.UTF_8)));
    reply(CAPTURE_COMMAND, status(0x48));
  }

  /**
   * Sets the replies to a command, in their order; none means the command gets no answer. A run
   * may change them while the reader talks.
   */
  public ReaderStandIn reply(byte[] command, byte[]... frames) {
    replies.put(Arrays.toString(command), Arrays.asList(frames));
    return this;
  }

  /**
   * The link drops when this command comes: the reader stops talking, as one switched off. The
   * app notices it when it next writes, or about two seconds later when the reader had written
   * before.
   */
  public ReaderStandIn dropOn(byte[] command) {
    return reply(command, DROP);
  }

  /**
   * The commands the app wrote so far, one entry a command.
   */
  public List<byte[]> commands() {
    synchronized (commands) {
      return new ArrayList<>(commands);
    }
  }

  /**
   * Whether the app holds the link open.
   */
  public boolean isLinked() {
    return socket != null && socket.isConnected();
  }

  /**
   * A status reply: status, identifier 0 and length 0.
   */
  public static byte[] status(int status) {
    return new byte[] {(byte) status, 0, 0, 0};
  }

  /**
   * A data reply (status 0) as the reader frames it, with the CRC after the data for the listed
   * identifiers. Data of 0xFFFF bytes or more has the length 0xFFFF followed by the whole length,
   * CRC bytes included, in four bytes, low byte first.
   */
  public static byte[] frame(int identifier, byte[] data) {
    boolean crc = false;
    for (int id : CRC_IDENTIFIERS) {
      crc |= id == identifier;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0);
    out.write(identifier);
    if (data.length >= 0xFFFF) {
      int total = data.length + (crc ? 2 : 0);
      out.write(0xFF);
      out.write(0xFF);
      for (int i = 0; i < 4; i++) {
        out.write(total >> (8 * i));
      }
    } else {
      out.write(data.length);
      out.write(data.length >> 8);
    }
    out.write(data, 0, data.length);
    if (crc) {
      int value = crc16(data);
      out.write(value);
      out.write(value >> 8);
    }
    return out.toByteArray();
  }

  // CRC-16 of polynomial 0x1021 from 0, which the reader appends low byte first.
  private static int crc16(byte[] data) {
    int crc = 0;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
      crc &= 0xFFFF;
    }
    return crc;
  }

  /**
   * Bonds the reader to the default adapter under this address and starts its end of the
   * socket. The shadow device hands every caller one socket, so the one taken here is the one
   * RfcommConnection opens.
   */
  public BluetoothDevice bond(String address) throws IOException {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice device = adapter.getRemoteDevice(address);
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    socket = device.createRfcommSocketToServiceRecord(SppConnectionBase.SPP_UUID);
    fromApp = shadowOf(socket).getOutputStreamSink();
    toApp = shadowOf(socket).getInputStreamFeeder();
    Thread far = new Thread(this::talk, "reader-stand-in");
    far.setDaemon(true);
    far.start();
    return device;
  }

  // The far end runs on this one thread for the whole talk: a pipe breaks once the thread that
  // last wrote to it has ended. Each write of the app ends its thread, so this reads only what
  // is there.
  private void talk() {
    boolean linked = false;
    try {
      while (true) {
        int n = fromApp.available();
        if (n > 0) {
          byte[] chunk = new byte[n];
          n = fromApp.read(chunk, 0, n);
          if (!answer(Arrays.copyOf(chunk, n))) {
            return;
          }
        } else if (socket.isConnected()) {
          linked = true;
          pause();
        } else if (linked) {
          return; // the app closed the link
        } else {
          pause();
        }
      }
    } catch (IOException e) {
      // the app closed its end
    }
  }

  // Answers the commands in one chunk; false when the link drops.
  private boolean answer(byte[] chunk) throws IOException {
    int start = 0;
    while (start < chunk.length) {
      byte[] command = Arrays.copyOfRange(chunk, start, chunk.length);
      List<byte[]> frames = Collections.emptyList();
      for (int end = chunk.length; end > start; end--) {
        List<byte[]> found = replies.get(Arrays.toString(Arrays.copyOfRange(chunk, start, end)));
        if (found != null) {
          command = Arrays.copyOfRange(chunk, start, end);
          frames = found;
          break;
        }
      }
      start += command.length;
      commands.add(command);
      for (byte[] frame : frames) {
        if (frame == DROP) {
          return false;
        }
        write(frame);
      }
    }
    return true;
  }

  // Each reply has a reader thread of its own in the app: until the next one reads, the pipe
  // reports the reader dead. Each piece written fits the room left in the pipe, so it goes in
  // whole or is refused before any byte is taken, and is then tried again.
  private void write(byte[] frame) throws IOException {
    InputStream app = socket.getInputStream();
    int pos = 0;
    while (pos < frame.length) {
      int room = PIPE_SIZE - app.available();
      if (room > 0) {
        int length = Math.min(room, frame.length - pos);
        try {
          toApp.write(frame, pos, length);
          toApp.flush(); // wakes the app's reader, which otherwise looks again only each second
          pos += length;
          continue;
        } catch (IOException e) {
          if ("Pipe closed".equals(e.getMessage())) {
            throw e;
          }
        }
      }
      pause();
    }
  }

  private static void pause() {
    try {
      Thread.sleep(5);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
