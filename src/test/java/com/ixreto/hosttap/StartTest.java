/*
 * Covers launch. With nothing saved, the screen opens unconnected with every control shown. With a
 * pairing saved before launch, the activity connects by itself. Pressing 拖拽 and then pausing must
 * release the held button, so the receiver's last line before the disconnect is a left button up.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import org.junit.Test;

/** Job 1: the remote screen, and a saved pairing that connects when shown. */
public class StartTest extends RemoteTestBase {
    @Test
    public void opensTheRemoteScreen() {
        launch();
        view("未连接电脑   ▼");
        assertEquals(activity.getString(R.string.hosttap_not_connected), "未连接电脑");
        assertNotNull(any(ImageView.class, image -> true).getDrawable());
        for (String control : new String[] {"右键", "拖拽", "Esc", "Tab", "↵", "退格", "ctrl", "Win", "alt",
                "⌨", "↑", "←", "↓", "→", "?", "⚙"}) {
            view(control);
        }
    }

    @Test
    public void savedPairingConnectsWhenShownAndLeavingReleasesTheDrag() throws Exception {
        new HostTapPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .rememberHostTapPairingLink(receiver.pairingLink());
        launch();
        waitFor(() -> find(READY) != null);
        view("书房电脑   ▼");
        press("拖拽");
        waitFor(() -> find("松开拖拽") != null);
        controller.pause();
        waitForReceiver("controller disconnected");
        assertEquals("button left up",
                receiver.printed().get(receiver.printed().indexOf("controller disconnected") - 1));
        view("未连接电脑");
    }
}
