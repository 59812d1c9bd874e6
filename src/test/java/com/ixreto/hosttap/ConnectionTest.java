/*
 * Checks how the main screen reports a connection: the status from the hello's input availability,
 * a later ping that updates it along with the focus state, and the message shown after a bad
 * token, a bad certificate fingerprint, a closed socket or an unanswered command. One more test
 * leaves the screen while the socket is opening. Scripted receivers reply by command type with
 * fixed JSON, so the ping reply and an empty reply map set up each case.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Map;

import org.junit.Test;

/** Job 13: what the hello and pings say, and how each kind of failure ends the connection. */
public class ConnectionTest extends RemoteTestBase {
    /**
     * A valid hello shared with other tests, which derive failing variants from it by string
     * replacement, so its exact text matters.
     */
    static final String HELLO = "{\"type\":\"hello\",\"version\":1,\"name\":\"实验室\",\"inputAvailable\":true,"
            + "\"inputStatus\":\"ready\",\"textFocus\":{\"state\":\"editable\"}}";

    @Test
    public void helloAndPingsSetTheStatus() throws Exception {
        // Input starts unavailable, so the first status is the accessibility message; the ping
        // reply then reports ready input with protected focus.
        String notReady = HELLO.replace("\"inputAvailable\":true", "\"inputAvailable\":false")
                .replace("ready", "accessibility_required");
        try (ScriptedReceiver scripted = new ScriptedReceiver(notReady, Map.of("ping",
                "\"ok\":true,\"inputAvailable\":true,\"inputStatus\":\"ready\",\"textFocus\":{\"state\":\"protected\"}"))) {
            launch();
            press("未连接电脑   ▼");
            field("粘贴 sofatap://pair 配对链接").setText(scripted.link());
            press("连接");
            waitFor(() -> find("电脑需要启用辅助功能权限") != null);
            view("实验室   ▲");
            // 750 ms of fake time lets a ping go out; the ready label must then take the colour
            // asserted here.
            advance(750);
            waitFor(() -> find(READY) != null && find(READY).getCurrentTextColor() == 0xFFFFB38A);
        }
    }

    @Test
    public void wrongTokenAndWrongCertificateEndWithTheirMessages() {
        launch();
        // Swapping only the token or the fingerprint for one of valid shape keeps the link
        // parsable, so each failure comes from the connection and shows its own message.
        connectExpecting(receiver.pairingLink().replaceFirst("token=[^&]*", "token=" + "x".repeat(40)),
                "配对凭据已失效，请重新配对。");
        connectExpecting(receiver.pairingLink().replaceFirst("fingerprint=[^&]*", "fingerprint=" + "0".repeat(64)),
                "证书或主机名校验失败，请重新扫描电脑二维码。");
    }

    @Test
    public void closedConnectionEndsWithItsMessage() throws Exception {
        connect(receiver.pairingLink());
        receiver.close();
        // Closing the receiver after connecting must end with the closed message.
        waitFor(() -> find("电脑连接已关闭。") != null);
    }

    @Test
    public void unansweredCommandEndsTheConnection() throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(HELLO, Map.of())) {
            connect(scripted.link());
            press("右键");
            // No reply within eight seconds of fake time ends the connection with the timeout
            // message.
            advance(8_000);
            view("电脑响应超时。文字可能已输入，请先查看电脑屏幕。");
        }
    }

    @Test
    public void leavingAsTheSocketOpensStaysDisconnected() throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(HELLO, Map.of())) {
            launch();
            press("未连接电脑   ▼");
            field("粘贴 sofatap://pair 配对链接").setText(scripted.link());
            press("连接");
            // The open socket's callback queues work for the main thread; leave before it runs.
            long deadline = System.currentTimeMillis() + 10_000;
            // Spins until the socket callback has posted work, then pauses before the looper runs
            // it; the deadline turns a hang into a failure after ten seconds.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                assertTrue(System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
            // Pausing now must leave the screen disconnected even though the connection result is
            // still queued.
            controller.pause();
            idle();
            view("未连接电脑");
        }
    }

    private void connectExpecting(String link, String message) {
        // Opens the panel only when the connect button is not already shown.
        if (find("连接") == null) press("未连接电脑   ▼");
        field("粘贴 sofatap://pair 配对链接").setText(link);
        press("连接");
        waitFor(() -> find(message) != null);
        // The receiver must never record a connected controller for either bad link.
        assertEquals(0, receiver.printed().stream().filter("controller connected"::equals).count());
    }
}
