package com.ixreto.hosttap.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixreto.hosttap.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here, and this class does the host's part. It starts
 * the receiver stand-in, registers the Keystore stand-in, opens MainActivity with the receiver's
 * pairing link as a deep link, presses 连接, prints what the screen and the receiver show and
 * writes target/hosttap-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class HostTapStart {
    @Test
    public void start() throws IOException {
        KeystoreStandIn.register();
        try (ReceiverStandIn receiver = new ReceiverStandIn("书房电脑", "windows", "editable")) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(receiver.pairingLink()));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
            View screen = activity.getWindow().getDecorView();
            find(screen, "连接"::equals).performClick();
            waitFor(() -> find(screen, text -> text.startsWith("已连接")) != null);
            System.out.println("computer: " + find(screen, text -> text.endsWith("▼") || text.endsWith("▲")).getText());
            System.out.println("status: " + find(screen, text -> text.startsWith("已连接")).getText());
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            File file = new File("target/hosttap-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file.getAbsolutePath());
        } finally {
            KeystoreStandIn.unregister();
        }
    }

    /** The first shown TextView (buttons included) under root whose text matches, or null. */
    public static TextView find(View root, Predicate<String> text) {
        return find(root, TextView.class, view -> text.test(view.getText().toString()));
    }

    /** The first shown view of the type under root that passes the test, or null. */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && root.isShown() && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                T found = find(((ViewGroup) root).getChildAt(index), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, as the device would while the network works. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new AssertionError(error);
            }
        }
    }
}
