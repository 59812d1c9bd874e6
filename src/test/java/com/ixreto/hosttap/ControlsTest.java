/*
 * Exercises the main screen's controls against receivers that print each command they get:
 * clipboard paste into the link field, switching and removing saved computers, touchpad gestures,
 * mouse buttons and dragging, keys with a sticky modifier, joystick mode and the guide dialog.
 * Assertions compare the receiver's printed lines, so each expected string is the exact command
 * text. The touch helper builds single- and multi-pointer MotionEvents directly and idles the main
 * looper after each, and advance moves fake time so time-based sends go out.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixreto.hosttap.stubs.ReceiverStandIn;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 6, 7, 8, 9, 10 and 12: the panel, touchpad, buttons, keys, joystick and guide. */
public class ControlsTest extends RemoteTestBase {
    @Test
    public void pasteFillsTheLinkField() {
        launch();
        press("未连接电脑   ▼");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // With text on the clipboard, paste fills the field; once the clipboard is cleared, paste
        // must show a toast instead.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", receiver.pairingLink()));
        press("粘贴");
        assertEquals(receiver.pairingLink(), field("粘贴 sofatap://pair 配对链接").getText().toString());
        clipboard.clearPrimaryClip();
        press("粘贴");
        assertEquals("剪贴板中没有文字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedComputersAreSelectedAndRemoved() throws Exception {
        // A macOS receiver brings up the Mac modifier labels, and switching back to the Windows
        // one shows Win.
        try (ReceiverStandIn mac = new ReceiverStandIn("客厅电脑", "macos", "editable")) {
            connect(receiver.pairingLink());
            connect(mac.pairingLink());
            view("⌘");
            view("⌥");
            view("客厅电脑  ✓");
            press("书房电脑");
            waitFor(() -> find(READY) != null && receiver.hasController());
            view("Win");
            press("书房电脑   ▼");
            ((ViewGroup) view("书房电脑  ✓").getParent()).getChildAt(1).performClick();
            waitFor(() -> find(READY) != null && mac.hasController());
            waitFor(() -> !receiver.hasController());
            view("客厅电脑  ✓");
            assertNull(find("书房电脑"));
            view("⌘");
        }
    }

    @Test
    public void touchpadMovesClicksAndScrolls() {
        connect(receiver.pairingLink());
        View pad = described("触控板");
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        // A 20 px drag is expected to arrive as move 28.0 0.0, a factor of 1.4.
        touch(pad, MotionEvent.ACTION_MOVE, 120, 100);
        touch(pad, MotionEvent.ACTION_UP, 120, 100);
        advance(30);
        waitForReceiver("move 28.0 0.0");
        // Down and up at one spot with no movement counts as a left click.
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        waitForReceiver("click left");
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        // Two fingers moving up 10 px are expected as scroll 0.0 80.0 after 35 ms of fake time.
        touch(pad, pointerDown(1), 100, 100, 150, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 90, 150, 90);
        advance(35);
        waitForReceiver("scroll 0.0 80.0");
        touch(pad, MotionEvent.ACTION_CANCEL, 100, 90, 150, 90);
        // Baseline used to show that the three-finger drag sends no scroll.
        long scrolls = count("scroll");
        View page = activity.findViewById(android.R.id.content);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 300);
        touch(pad, pointerDown(1), 100, 300, 150, 300);
        // Three fingers dragging up 100 px must scroll the page itself rather than send a scroll
        // command.
        touch(pad, pointerDown(2), 100, 300, 150, 300, 200, 300);
        touch(pad, MotionEvent.ACTION_MOVE, 100, 200, 150, 200, 200, 200);
        advance(500);
        assertTrue(((ViewGroup) page).getChildAt(0).getScrollY() > 0);
        assertEquals(scrolls, count("scroll"));
    }

    @Test
    public void mouseButtonsClickAndDrag() {
        connect(receiver.pairingLink());
        press("右键");
        waitForReceiver("click right");
        press("拖拽");
        // Drag swaps the button's label between its two states, and the receiver sees left down
        // and then left up.
        waitFor(() -> find("松开拖拽") != null);
        press("松开拖拽");
        waitFor(() -> find("拖拽") != null);
        assertEquals(List.of("click right", "button left down", "button left up"), actions());
    }

    @Test
    public void keysSendWithStickyModifiersForTheNextKeyOnly() {
        connect(receiver.pairingLink());
        // ctrl applies to the next key only: the Enter after it carries ctrl and the following Tab
        // does not. ctrl sends nothing by itself, so eight presses give seven commands.
        for (String key : new String[] {"Esc", "Tab", "↵", "退格", "↑", "ctrl", "↵", "Tab"}) press(key);
        waitFor(() -> actions().size() == 7);
        assertEquals(List.of("press key escape modifiers []", "press key tab modifiers []",
                "press key enter modifiers []", "press key backspace modifiers []",
                "press key up modifiers []", "press key enter modifiers [\"ctrl\"]",
                "press key tab modifiers []"), actions());
    }

    @Test
    public void joystickMovesFasterWhileHeldAndStopsOnRelease() throws Exception {
        connect(receiver.pairingLink());
        press("⚙");
        // Item 1 of the settings dialog switches the arrows to joystick mode; item 0 later
        // switches them back to key presses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        View right = view("→");
        touch(right, MotionEvent.ACTION_DOWN, 5, 5);
        // Alternates fake and real time until at least four moves arrive, capped at 100 rounds.
        for (int tick = 0; tick < 100 && count("move") < 4; tick++) {
            advance(30);
            Thread.sleep(20);
        }
        touch(right, MotionEvent.ACTION_UP, 5, 5);
        // Sleeps around the advance let pending moves land, after which the count must hold
        // through another second.
        Thread.sleep(200);
        advance(200);
        Thread.sleep(200);
        long moves = count("move");
        advance(1_000);
        Thread.sleep(200);
        assertEquals(moves, count("move"));
        List<String> steps = receiver.printed().stream().filter(line -> line.startsWith("move"))
                .collect(Collectors.toList());
        // The last step must be larger than the first, which shows the speed grows while the arrow
        // is held.
        assertTrue(steps.toString(), dx(steps.get(0)) > 0 && dx(steps.get(steps.size() - 1)) > dx(steps.get(0)));
        press("⚙");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        press("→");
        waitForReceiver("press key right modifiers []");
    }

    @Test
    public void guideShowsTheGestures() {
        launch();
        press("?");
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.hosttap_guide_message), shadowOf(guide).getMessage().toString());
    }

    private List<String> actions() {
        // Drops pairing and connection lines, leaving only the commands.
        return receiver.printed().stream().filter(line -> !line.startsWith("pairing link")
                && !line.startsWith("controller")).collect(Collectors.toList());
    }

    private static double dx(String move) {
        // The second space-separated field, for example 5.0 from move 5.0 0.0.
        return Double.parseDouble(move.split(" ")[1]);
    }

    private static int pointerDown(int index) {
        // Puts the pointer index into the action's index bits: pointerDown(1) is 5 | (1 << 8),
        // which is 0x105.
        return MotionEvent.ACTION_POINTER_DOWN | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Sends the view one touch event with a pointer at each x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // An odd trailing coordinate is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int index = 0; index < count; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so pointer 0 is the first x, y pair.
            properties[index].id = index;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[index] = new MotionEvent.PointerCoords();
            coords[index].x = xy[index * 2];
            coords[index].y = xy[index * 2 + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; xPrecision and yPrecision are 1, and meta state,
        // button state, device, edge flags, source and flags are all zero.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
        // Idles so work the view posted runs before the next event.
        idle();
    }
}
