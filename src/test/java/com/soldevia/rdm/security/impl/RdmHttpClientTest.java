/*
 * Runs RdmHttpClient against a local HttpServer to check the method, body and headers it sends and
 * how it handles answers. The server's one handler stores the last request's method, headers and
 * body in fields that the tests read after each call. It answers the path /fail with status 500
 * and the text "broken", and any other path with 200 and a small JSON body. A new server is
 * started before each test and stopped after it, so every test gets its own port.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import rdm.client.lib.core.exception.CommandException;

public class RdmHttpClientTest {

    private HttpServer server;
    private String base;
    private String method;
    private Headers headers;
    private String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, and base is then built from the
        // address the server actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            // Each request overwrites these fields, so a test checks them right after the call
            // they belong to.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean failing = exchange.getRequestURI().getPath().equals("/fail");
            byte[] answer = (failing ? "broken" : "{\"status\":\"success\"}").getBytes(StandardCharsets.UTF_8);
            // The content length is the answer's byte count, so the client receives a complete,
            // fixed-length body.
            exchange.sendResponseHeaders(failing ? 500 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsJsonWithItsHeadersAndReturnsTheBody() throws Exception {
        RdmHttpClient client = new RdmHttpClient(base);
        client.setTimeout(5000);
        client.setAppId("app-1");
        client.setSessionId("session-1");

        // The last argument travels as the messageId header, while appId and sessionId come from
        // the setters.
        String answer = client.sendRequest(base + "/rotate/txn-1", "{\"a\":1}", "PUT", Environment.QA, "DC-1");

        assertEquals("{\"status\":\"success\"}", answer);
        assertEquals("PUT", method);
        assertEquals("{\"a\":1}", body);
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals("app-1", headers.getFirst("appId"));
        assertEquals("session-1", headers.getFirst("sessionId"));
        assertEquals("DC-1", headers.getFirst("messageId"));
    }

    @Test
    public void unsetIdsAreNotSent() throws Exception {
        // With no setters called and a null last argument, the appId and messageId headers are
        // left out, not sent empty.
        new RdmHttpClient(base).sendRequest(base + "/register", "{}", "POST", Environment.QA, null);
        assertEquals("POST", method);
        assertNull(headers.getFirst("appId"));
        assertNull(headers.getFirst("messageId"));
    }

    @Test
    public void errorStatusAndMissingAddressEndInCommandException() {
        RdmHttpClient client = new RdmHttpClient(base);
        CommandException error = assertThrows(CommandException.class,
                () -> client.sendRequest(base + "/fail", "{}", "POST", Environment.QA, "DC-1"));
        // The exception message carries the HTTP status code of the failed response.
        assertTrue(error.getMessage().contains("HTTP 500"));
        // The configured addresses are hidden: empty or null.
        assertThrows(CommandException.class, () -> client.sendRequest("", "{}", "POST", Environment.QA, "DC-1"));
        assertThrows(CommandException.class, () -> client.sendRequest(null, "{}", "POST", Environment.QA, "DC-1"));
    }
}
