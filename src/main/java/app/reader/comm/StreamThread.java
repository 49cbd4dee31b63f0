/*
 * Abstract thread base that holds an input stream and an output stream, which subclasses assign,
 * plus the Message used to report back. close closes whichever streams are set and returns false
 * if either close threw. It then sets both to null, so a second call returns true and the getters
 * return null.
 */
package app.reader.comm;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamThread extends Thread {
	protected InputStream input;

	protected OutputStream output;

	protected final Message message;

	protected StreamThread(Message message) {
		this.message = message;
	}

	public boolean close() {
		boolean result = true;
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
			result = false;
		}

		try {
			if (output != null)
				output.close();
		} catch (IOException e) {
			result = false;
		}

		input = null;
		output = null;
		return result;
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}
}
