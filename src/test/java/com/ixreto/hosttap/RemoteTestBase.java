package com.ixreto.hosttap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixreto.hosttap.stubs.HostTapStart;
import com.ixreto.hosttap.stubs.KeystoreStandIn;
import com.ixreto.hosttap.stubs.ReceiverStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs MainActivity as the program joins it, with both stand-ins in place. */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestBase {
    /**
     * connect and many tests wait for a view whose whole text equals this, so it must match the
     * app's connected status exactly.
     */
    static final String READY = "已连接 · 请先在电脑上点选输入框";
    ReceiverStandIn receiver;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIns() throws IOException {
        KeystoreStandIn.register();
        receiver = new ReceiverStandIn("书房电脑", "windows", "editable");
    }

    @After
    public void stopStandIns() throws IOException {
        // Pausing first lets the activity's pause handling send its last frames while the receiver
        // still listens.
        if (controller != null) controller.pause();
        receiver.close();
        KeystoreStandIn.unregister();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** Launches, types the link into the panel's field and presses 连接 until the receiver is ready. */
    MainActivity connect(String link) {
        if (activity == null) launch();
        // When 连接 is not shown the panel is folded, so the header ending in ▼ is pressed to open
        // it.
        if (find("连接") == null) press(text -> text.endsWith("▼"));
        field("粘贴 sofatap://pair 配对链接").setText(link);
        press("连接");
        // Polls for up to ten seconds, the deadline set in HostTapStart.waitFor.
        waitFor(() -> find(READY) != null);
        return activity;
    }

    /**
     * Null when no shown TextView has exactly this text; view asserts instead.
     */
    TextView find(String text) {
        return HostTapStart.find(activity.getWindow().getDecorView(), text::equals);
    }

    TextView view(String text) {
        TextView view = find(text);
        assertNotNull(text, view);
        return view;
    }

    void press(String text) {
        view(text).performClick();
        idle();
    }

    void press(Predicate<String> text) {
        HostTapStart.find(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    EditText field(String hint) {
        return any(EditText.class, field -> hint.equals(String.valueOf(field.getHint())));
    }

    /** The first shown view of the type that passes the test. */
    <T extends View> T any(Class<T> type, Predicate<T> test) {
        T found = HostTapStart.find(activity.getWindow().getDecorView(), type, test);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    View described(String description) {
        return any(View.class, view -> String.valueOf(view.getContentDescription()).startsWith(description));
    }

    void waitFor(java.util.function.BooleanSupplier condition) {
        HostTapStart.waitFor(condition);
    }

    void waitForReceiver(String line) {
        waitFor(() -> receiver.printed().contains(line));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long millis) {
        // Moves the main looper's clock on and runs whatever falls due, so advance(500) runs a
        // task posted 300 ms ahead but not one posted 800 ms ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    long count(String prefix) {
        return receiver.printed().stream().filter(line -> line.startsWith(prefix)).count();
    }
}
