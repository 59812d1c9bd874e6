package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixreto.hosttap.stubs.HostTapStart;
import com.ixreto.hosttap.stubs.ReceiverStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's rules: hello checks, acks, scaling, the command cap and frame sizes. */
@RunWith(RobolectricTestRunner.class)
public class HostTapClientTest {
    private final List<String> states = new ArrayList<>();
    private final List<HostTapClient.Result> results = new ArrayList<>();
    private String computer;
    private HostTapClient client;

    @Before
    public void createClient() {
        client = new HostTapClient((message, connecting, connected, canControl, protectedFocus, name) -> {
            states.add(message);
            computer = name;
        });
    }

    @Test
    public void helloIsChecked() throws Exception {
        String hello = ConnectionTest.HELLO;
        assertEquals("电脑端协议不兼容，请更新接收器。", stateAfter(hello.replace("\"version\":1", "\"version\":2")));
        assertEquals("电脑端协议不兼容，请更新接收器。", stateAfter(hello.replace("\"inputAvailable\":true,", "")));
        assertEquals("电脑端协议不兼容，请更新接收器。", stateAfter(hello.replace("hello", "event")));
        assertEquals("电脑名称无效。", stateAfter(hello.replace("实验室", "名".repeat(86))));
        assertEquals("电脑返回的数据无效，已断开连接。", stateAfter(hello.replace("实验室", "n".repeat(70_000))));
        assertEquals("已连接 · 电脑处于演示模式", stateAfter(hello.replace("{\"type", "{\"dryRun\":true,\"type")));
        assertFalse(client.canControl());
        assertEquals(RemoteTestBase.READY, stateAfter(hello.replace("实验室", "")));
        assertEquals("localhost", computer);
    }

    @Test
    public void failedTextAcksAreUncertainUnlessDefinitelyRejected() throws Exception {
        assertEquals(List.of(false, false, "input_failed"), textResult("input_failed:detail"));
        assertEquals(List.of(false, true, "电脑未确认操作"), textResult("boom"));
    }

    @Test
    public void movesAndScrollsAreScaledAndClamped() throws Exception {
        try (ReceiverStandIn receiver = new ReceiverStandIn("书房电脑", "windows", "editable")) {
            connect(receiver.pairingLink());
            client.move(Double.NaN, 1);
            client.move(10, -5);
            client.move(300, 0);
            client.move(300, 0);
            client.scroll(3);
            RemoteTestBase.advance(35);
            client.scroll(-200);
            HostTapStart.waitFor(() -> {
                RemoteTestBase.advance(20);
                return receiver.printed().contains("scroll 0.0 -1200.0");
            });
            assertEquals(List.of("move 500.0 -7.0", "scroll 0.0 24.0", "scroll 0.0 -1200.0"),
                    receiver.printed().subList(2, receiver.printed().size()));
        }
    }

    @Test
    public void commandsAreCappedAndOversizeTextRefused() throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(ConnectionTest.HELLO, Map.of())) {
            connect(scripted.link());
            client.sendText("", results::add);
            client.sendText("a".repeat(16_001), results::add);
            client.sendText("\u0001".repeat(12_000), results::add);
            for (int index = 0; index < 32; index++) client.click("left");
            client.sendText("好", results::add);
            assertEquals(List.of("先输入要发送的文字", "文字超过 16,000 个 UTF-16 单元，请分段发送",
                    "文字编码后超过传输限制，请拆成几段", "操作过快，请稍后"),
                    results.stream().map(result -> result.error).collect(java.util.stream.Collectors.toList()));
            HostTapStart.waitFor(() -> scripted.frames.size() == 32);
        }
    }

    private List<Object> textResult(String error) throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(ConnectionTest.HELLO,
                Map.of("text", "\"ok\":false,\"error\":\"" + error + "\""))) {
            connect(scripted.link());
            results.clear();
            client.sendText("文字", results::add);
            HostTapStart.waitFor(() -> !results.isEmpty());
            HostTapClient.Result result = results.get(0);
            client.disconnect("");
            return List.of(result.accepted, result.uncertain, result.error);
        }
    }

    private String stateAfter(String hello) throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(hello, Map.of())) {
            client.connect(HostTapPairing.parse(scripted.link()));
            HostTapStart.waitFor(() -> !client.isConnecting());
            String state = states.get(states.size() - 1);
            client.disconnect("");
            return state;
        }
    }

    private void connect(String link) {
        client.connect(HostTapPairing.parse(link));
        HostTapStart.waitFor(client::canControl);
        assertTrue(client.isConnected());
    }
}
