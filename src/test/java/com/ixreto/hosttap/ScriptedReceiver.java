/*
 * Serves WebSockets over TLS on a loopback port with a self-signed localhost certificate,
 * upgrading every request whatever its path or headers. A test passes link() to the app. On open
 * the listener keeps the socket and sends the hello. It then records each non-ping frame type and
 * answers only the types that replies maps to ack fields. close stops the server.
 */
package com.ixreto.hosttap;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ixreto.hosttap.stubs.ReceiverStandIn;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

/**
 * A test's own small receiver for the paths the stand-in never takes: it sends the given hello,
 * answers each command type in replies with an ack of the given fields and leaves the rest
 * unanswered.
 */
final class ScriptedReceiver extends WebSocketListener implements Closeable {
    final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final String hello;
    private final Map<String, String> replies;
    /** The type of each command but pings received, oldest first. */
    final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * Written on OkHttp's thread when the socket opens and read from the test, hence volatile.
     */
    volatile WebSocket socket;

    ScriptedReceiver(String hello, Map<String, String> replies) throws IOException {
        this.hello = hello;
        this.replies = replies;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(ScriptedReceiver.this);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    String link() {
        // The fingerprint pins this server's certificate; the fixed token passes because nothing
        // checks it.
        return "sofatap://pair?host=localhost&port=" + server.getPort()
                + "&token=abcdefghijklmnopqrstuvwxyz012345&fingerprint=" + ReceiverStandIn.fingerprint(certificate);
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
            if (!"ping".equals(frame.getString("type"))) frames.add(frame.getString("type"));
            String fields = replies.get(frame.getString("type"));
            if (fields != null) {
                // fields is spliced in as raw JSON members, so replies mapping text to
                // "ok":false,"error":"input_unavailable" answers a text frame with id 7 as
                // {"type":"ack","id":"7","ok":false,"error":"input_unavailable"}.
                webSocket.send("{\"type\":\"ack\",\"id\":\"" + frame.getString("id") + "\"," + fields + "}");
            }
        } catch (Exception error) {
            // A frame without a string type, or an answered one without an id, fails here on the
            // socket's thread.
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
