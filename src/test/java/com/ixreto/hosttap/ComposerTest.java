/*
 * Drives the text composer on the main screen against receivers: sending a draft and a Shift+Enter
 * newline, a rejection that shows its error code, the size limit, an unanswered send that must be
 * explicitly allowed before a resend even after a restart, and a computer whose focused field
 * blocks typing. Each test connects, opens the composer with the keyboard button and works through
 * the field found by its hint.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixreto.hosttap.stubs.ReceiverStandIn;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Job 11: the text composer. */
public class ComposerTest extends RemoteTestBase {
    /**
     * Used to look up the composer field, so it must match the screen's hint exactly.
     */
    private static final String HINT = "输入要发送到电脑的文字";

    @Test
    public void draftIsSentAndLeavesTheDraft() {
        connect(receiver.pairingLink());
        press("⌨");
        EditText draft = field(HINT);
        draft.setText("你好，电脑");
        // The send action must empty the field and show the sent notice once the receiver prints
        // the typed text.
        draft.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForReceiver("type text: 你好，电脑");
        waitFor(() -> draft.getText().length() == 0);
        view("已发送到电脑");
        draft.setText("第二行");
        draft.setSelection(3);
        // Shift+Enter with the cursor at 3, the end of the three-character text, inserts a newline
        // instead of sending; plain Enter then sends the text with that newline.
        draft.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
        assertEquals("第二行\n", draft.getText().toString());
        draft.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForReceiver("type text: 第二行\n");
        described("关闭文字输入").performClick();
        assertNull(find("已发送到电脑"));
    }

    @Test
    public void rejectedSendShowsItsCodeAndOversizeIsRefused() throws Exception {
        try (ScriptedReceiver scripted = new ScriptedReceiver(ConnectionTest.HELLO,
                Map.of("text", "\"ok\":false,\"error\":\"too_large:limit\""))) {
            connect(scripted.link());
            press("⌨");
            send("太长了");
            waitFor(() -> find("too_large") != null);
            // 16,001 UTF-16 units is one over the limit; the frame assertion shows it was refused
            // before sending, leaving only the first text frame.
            send("a".repeat(16_001));
            view("文字超过 16,000 个 UTF-16 单元，请分段发送。");
            assertEquals(List.of("text"), scripted.frames);
        }
    }

    @Test
    public void unansweredSendIsUncertainUntilResendAcrossARestart() throws Exception {
        String uncertain = "发送结果未确认，文字可能已输入。请先查看电脑屏幕，再点允许重新发送";
        try (ScriptedReceiver scripted = new ScriptedReceiver(ConnectionTest.HELLO, Map.of())) {
            connect(scripted.link());
            press("⌨");
            send("第一段");
            // Eight seconds of fake time with no reply leaves the first send uncertain.
            advance(8_000);
            view(uncertain);
            // Recreating the activity checks that both the uncertain notice and the draft survive
            // a restart.
            activity = controller.recreate().get();
            waitFor(() -> find(READY) != null);
            view(uncertain);
            assertEquals("第一段", field(HINT).getText().toString());
            field(HINT).onEditorAction(EditorInfo.IME_ACTION_SEND);
            // Sending before the resend is allowed must not reach the receiver, so there is still
            // one frame.
            idle();
            assertEquals(List.of("text"), scripted.frames);
            press("允许重新发送");
            field(HINT).onEditorAction(EditorInfo.IME_ACTION_SEND);
            waitFor(() -> scripted.frames.size() == 2);
        }
    }

    @Test
    public void protectedFocusBlocksSending() throws Exception {
        // This receiver reports a protected focus state, so the app must refuse to send.
        try (ReceiverStandIn guarded = new ReceiverStandIn("书房电脑", "windows", "protected")) {
            connect(guarded.pairingLink());
            press("⌨");
            send("密码");
            view("电脑当前是安全输入框，已阻止发送");
            advance(1_000);
            // No typing line reaches the receiver even after a further second of fake time.
            assertEquals(0, guarded.printed().stream().filter(line -> line.startsWith("type")).count());
        }
    }

    /**
     * Sets the draft, triggers send and lets the main looper run the queued work.
     */
    private void send(String text) {
        field(HINT).setText(text);
        field(HINT).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }
}
