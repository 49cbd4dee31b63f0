package com.soldevia.rdm.security.impl;

import rdm.client.lib.core.exception.CommandException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends JSON requests to the RDM server. Each request goes to the end point it is given; the
 * server address the client is made with only names the server its owner talks to.
 */
public class RdmHttpClient {

  private int timeout;
  private String appId;
  private String sessionId;

  public RdmHttpClient(String serverUrl) {
  }

  /**
   * Connect and read timeout in milliseconds; 0 waits without limit.
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  /**
   * Sends data as the JSON body with the given method and returns the answer's body. The app id,
   * session id and message id go with it as the headers appId, sessionId and messageId when set.
   * A bad address, a failed exchange and an answer outside 2xx all end in CommandException.
   */
  public String sendRequest(String endPoint, String data, String method, Environment environment, String messageId)
    throws CommandException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(endPoint).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(timeout);
      connection.setReadTimeout(timeout);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("Accept", "application/json");
      setHeader(connection, "appId", appId);
      setHeader(connection, "sessionId", sessionId);
      setHeader(connection, "messageId", messageId);
      if (data != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(data.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      if (status < 200 || status > 299) {
        throw new CommandException("RDM " + environment + " server answered " + method + " " + endPoint
          + " with HTTP " + status + ": " + read(connection.getErrorStream()));
      }
      return read(connection.getInputStream());
    } catch (IOException e) {
      throw new CommandException("RDM request " + method + " " + endPoint + " failed: " + e.getMessage(), e);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private static void setHeader(HttpURLConnection connection, String name, String value) {
    if (value != null) {
      connection.setRequestProperty(name, value);
    }
  }

  private static String read(InputStream in) throws IOException {
    if (in == null) {
      return "";
    }
    try (InputStream stream = in) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        body.write(buffer, 0, count);
      }
      return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
