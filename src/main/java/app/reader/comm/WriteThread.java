/*
 * Sends one Response on its own thread by writing only the option bytes from Response.toBytes. It
 * then sends the Message whether or not the write threw an IOException, setting what to 101 when
 * it did.
 */
package app.reader.comm;

import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;

public class WriteThread extends Thread {

	private final Message message;

	private final OutputStream output;

	private final Response response;

	public WriteThread(OutputStream output, Response response, Message message) {
		this.output = output;
		this.response = response;
		this.message = message;
	}

	@Override
	public void run() {
		try {
			output.write(Response.toBytes(response));
		} catch (IOException e) {
			message.what = 101;
		}
		message.sendToTarget();
	}
}
