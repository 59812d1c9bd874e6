/*
 * Accepts one WebSocket controller at a time: the dispatcher answers 404 for other paths, 401 for
 * a wrong Bearer token and 409 while a controller is held, and otherwise upgrades to a Control
 * listener. Control records its socket in the shared controller field. Each text frame is acked
 * with its id, with ok false and an error code when carryOut refuses it or the JSON does not
 * parse. Ping acks also carry the status fields. close() waits for controller to clear before
 * shutting the server down.
 */
package com.ixreto.hosttap.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the computer's receiver, the program that drives the computer's input. It serves
 * wss://localhost:PORT/control on loopback with a self-signed certificate for localhost and a
 * random token, checks the Bearer token, sends the protocol-1 hello, acks each command and prints
 * what it was asked to do. It moves no real pointer and types nothing.
 */
public final class ReceiverStandIn implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate =
        new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final String token = randomToken();
    private final String name;
    private final String platform;
    private final String focusState;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private volatile WebSocket controller;

    /** focusState is the hello's and each ping's textFocus state, e.g. "editable" or "protected". */
    public ReceiverStandIn(String name, String platform, String focusState) throws IOException {
        this.name = name;
        this.platform = platform;
        this.focusState = focusState;
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"/control".equals(request.getPath())) return new MockResponse().setResponseCode(404);
                if (!("Bearer " + token).equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401);
                }
                if (controller != null) return new MockResponse().setResponseCode(409);
                return new MockResponse().withWebSocketUpgrade(new Control());
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        print("pairing link: " + pairingLink());
    }

    public String pairingLink() {
        return "sofatap://pair?host=localhost&port=" + server.getPort() + "&token=" + token
            + "&fingerprint=" + fingerprint(certificate) + "&name=" + encode(name) + "&platform=" + platform;
    }

    /** Every line printed so far, oldest first. */
    public List<String> printed() {
        return printed;
    }

    public boolean hasController() {
        return controller != null;
    }

    @Override
    public void close() throws IOException {
        WebSocket open = controller;
        if (open != null) open.close(1001, "receiver stopped");
        // Lets the controller answer the close before the sockets go, for at most two seconds.
        for (int wait = 0; wait < 200 && controller != null; wait++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        server.shutdown();
    }

    private final class Control extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            controller = webSocket;
            print("controller connected");
            try {
                webSocket.send(status(new JSONObject()).put("type", "hello").put("version", 1)
                    .put("name", name).toString());
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            String reply;
            try {
                JSONObject frame = new JSONObject(text);
                String id = frame.getString("id");
                String error = carryOut(frame);
                JSONObject ack = new JSONObject().put("type", "ack").put("id", id)
                    .put("ok", error == null).put("error", error);
                reply = ("ping".equals(frame.getString("type")) ? status(ack) : ack).toString();
            } catch (JSONException error) {
                reply = "{\"type\":\"ack\",\"id\":" + JSONObject.quote(idOf(text))
                    + ",\"ok\":false,\"error\":\"invalid_frame\"}";
            }
            webSocket.send(reply);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            released(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            released(webSocket);
        }

        private void released(WebSocket webSocket) {
            if (controller == webSocket) {
                controller = null;
                print("controller disconnected");
            }
        }
    }

    /** Prints the action and returns null, or returns the error code that refuses it. */
    private String carryOut(JSONObject frame) throws JSONException {
        switch (frame.getString("type")) {
            case "text":
                if ("protected".equals(focusState)) return "input_unavailable";
                print("type text: " + frame.getString("text"));
                return null;
            case "key":
                print("press key " + frame.getString("key") + " modifiers " + frame.getJSONArray("modifiers"));
                return null;
            case "click":
                print("click " + frame.getString("button"));
                return null;
            case "button":
                print("button " + frame.getString("button") + (frame.getBoolean("down") ? " down" : " up"));
                return null;
            case "move":
                print("move " + frame.getDouble("dx") + " " + frame.getDouble("dy"));
                return null;
            case "scroll":
                print("scroll " + frame.getDouble("dx") + " " + frame.getDouble("dy"));
                return null;
            case "ping":
                return null;
            default:
                return "invalid_frame";
        }
    }

    /** The id of a frame that could not be carried out, where it has one. */
    private static String idOf(String text) {
        try {
            return new JSONObject(text).optString("id", "");
        } catch (JSONException error) {
            return "";
        }
    }

    private JSONObject status(JSONObject message) throws JSONException {
        return message.put("inputAvailable", true).put("inputStatus", "ready")
            .put("textFocus", new JSONObject().put("state", focusState));
    }

    private void print(String line) {
        printed.add(line);
        System.out.println("[receiver] " + line);
    }

    /** The SHA-256 of the certificate's DER encoding in lower-case hex, as a pairing link gives it. */
    public static String fingerprint(HeldCertificate held) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(held.certificate().getEncoded())) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
