package com.ixreto.hosttap;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * A test's own small receiver for the paths the stand-in never takes: it sends the given hello,
 * answers pings with the given fields and leaves every other command unanswered.
 */
final class ScriptedReceiver extends WebSocketListener implements Closeable {
    final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final String hello;
    private final String pingFields;
    volatile WebSocket socket;

    ScriptedReceiver(String hello, String pingFields) throws IOException {
        this.hello = hello;
        this.pingFields = pingFields;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.enqueue(new MockResponse().withWebSocketUpgrade(this));
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    String link() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(certificate.certificate().getEncoded())) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return "sofatap://pair?host=localhost&port=" + server.getPort()
                + "&token=abcdefghijklmnopqrstuvwxyz012345&fingerprint=" + hex;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        socket = webSocket;
        webSocket.send(hello);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            if (pingFields != null && "ping".equals(frame.getString("type"))) {
                webSocket.send("{\"type\":\"ack\",\"ok\":true,\"id\":\"" + frame.getString("id") + "\"," + pingFields + "}");
            }
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
