/*
 * Callbacks for connecting, disconnecting, progress, received Response objects, and errors given
 * as a numeric code with text.
 */
package app.reader.comm;

public interface ResponseListener {

	public void onConnected();

	public void onDisconnected();

	public void onProgress(int progress);

	public void onResponse(Response response);

	public void onError(int error, String message);
}
