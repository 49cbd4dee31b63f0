/*
 * Stand-in for the RDM server's key rotation service, which cannot be reached from here: a local
 * HTTP server on 127.0.0.1 (a free port) with its own RSA key. It answers KeyRotationClient's POST
 * of a new device key and its PUT to <end point>/<txnId> with the reply KeyRotationClient reads, a
 * JSON object whose "data" is built from the request's deviceKeyData: its model id, device code
 * and timestamp, the transaction (new on the POST, the path's on the PUT), the status ("success"
 * on the POST, the request's on the PUT), on the POST a certificate it issues for the new key, and
 * its SHA256withRSA signature over those fields joined as KeyRotationClient.buildSignedDataString
 * joins them. It keeps each request it got.
 */
package rdm.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

public class RdmServerStandIn implements AutoCloseable {

  /** One request the stand-in got. */
  public static class Request {
    public final String method;
    public final String path;
    public final String body;

    Request(String method, String path, String body) {
      this.method = method;
      this.path = path;
      this.body = body;
    }
  }

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

  private final KeyPair serverKey;
  private final HttpServer server;
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  private final AtomicInteger txnCount = new AtomicInteger();

  public RdmServerStandIn() throws IOException, GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    serverKey = generator.generateKeyPair();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  /** The address of path on this server. */
  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** The server's public key, Base64 X.509, as a client keeps it to check the server's replies. */
  public String getPublicKey() {
    return Base64.toBase64String(serverKey.getPublic().getEncoded());
  }

  public List<Request> getRequests() {
    return requests;
  }

  /**
   * A certificate of the device key, signed with the issuer's key, valid until notAfter; Base64
   * DER. The stand-in issues with its own key; a test that plays registration may use another.
   */
  public static String issueDeviceCert(PublicKey deviceKey, PrivateKey issuerKey,
      String deviceCode, Date notAfter) throws GeneralSecurityException {
    X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
    generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
    generator.setIssuerDN(new X500Principal("CN=RDM server stand-in"));
    generator.setSubjectDN(new X500Principal("CN=" + deviceCode));
    generator.setNotBefore(new Date(notAfter.getTime() - YEAR));
    generator.setNotAfter(notAfter);
    generator.setPublicKey(deviceKey);
    generator.setSignatureAlgorithm("SHA256withRSA");
    return Base64.toBase64String(generator.generate(issuerKey).getEncoded());
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(new Request(method, path, body));
    int status = HttpURLConnection.HTTP_OK;
    byte[] reply;
    try {
      reply = MAPPER.writeValueAsBytes(reply(method, path, MAPPER.readValue(body, Map.class)));
    } catch (Exception e) {
      status = HttpURLConnection.HTTP_BAD_REQUEST;
      reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, reply.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(reply);
    }
  }

  private Map<String, Object> reply(String method, String path, Map<?, ?> request)
      throws GeneralSecurityException {
    Map<?, ?> keyData = (Map<?, ?>) request.get("deviceKeyData");
    boolean post = "POST".equals(method);
    Map<String, Object> data = new LinkedHashMap<>();
    data.put("modelId", keyData.get("modelId"));
    data.put("deviceCode", keyData.get("deviceCode"));
    data.put("timestamp", keyData.get("timestamp"));
    data.put("txnId", post ? "TXN-" + txnCount.incrementAndGet()
        : path.substring(path.lastIndexOf('/') + 1));
    data.put("status", post ? "success" : keyData.get("status"));
    if (post) {
      PublicKey newKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
          new BigInteger(1, Base64.decode((String) keyData.get("newDeviceKeyModulas"))),
          new BigInteger(1, Base64.decode((String) keyData.get("newDeviceKeyPublicExponent")))));
      data.put("signedDeviceCert", issueDeviceCert(newKey, serverKey.getPrivate(),
          (String) keyData.get("deviceCode"), new Date(System.currentTimeMillis() + YEAR)));
    }
    // The UIDAI key fields and the nonce are not sent, so they join as "null" and "".
    String signedData = "" + data.get("txnId") + data.get("status") + null + null + null
        + data.get("signedDeviceCert") + data.get("deviceCode") + data.get("timestamp");
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(serverKey.getPrivate());
    signature.update(signedData.getBytes(StandardCharsets.UTF_8));
    data.put("signature", Base64.toBase64String(signature.sign()));
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("data", data);
    return reply;
  }
}
