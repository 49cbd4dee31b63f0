/*
 * Holds one reply: a status byte, an identifier byte and its own copy of the option bytes. A null
 * options array becomes an empty array with length zero, and the constructor prints the fields to
 * standard output.
 */
package app.reader.comm;

import java.util.Arrays;

public class Response {

	public final byte status;

	public final byte identifier;

	public final int optionLength;

	public final byte options[];

	public Response(byte status, byte identifier, byte options[]) {
		this.status = status;
		this.identifier = identifier;
		if (options != null) {
			this.optionLength = options.length;
			this.options = new byte[options.length];
			System.arraycopy(options, 0, this.options, 0, options.length);
			System.out.print(" Command Status" + status + " Identifier"
					+ identifier + " Option Length" + Arrays.toString(options));
		} else {
			this.optionLength = 0;
			this.options = new byte[0];
		}
	}

	protected static Response create(byte status, byte identifier,
			byte options[]) {
		return new Response(status, identifier, options);
	}

	/**
	 * Returns a fresh copy of the options only, without status or identifier; WriteThread sends
	 * exactly these bytes.
	 */
	protected static byte[] toBytes(Response response) {
		int length = response.optionLength;
		byte[] result = new byte[length];
		System.arraycopy(response.options, 0, result, 0, length);
		return result;
	}
}
