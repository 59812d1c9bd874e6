/*
 * Covers pairing from the main screen. A typed link connects, is cleared from the field and is
 * saved so that no token text appears in the stored preferences. A malformed or empty link only
 * raises a toast. View intents fill the link field at launch and on later intents without
 * connecting.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 4: pairing from a typed link and from a deep link. */
public class PairingTest extends RemoteTestBase {
    @Test
    public void typedLinkIsSavedEncryptedAndConnects() {
        connect(receiver.pairingLink());
        // The field is emptied after a successful connect.
        assertEquals("", field("粘贴 sofatap://pair 配对链接").getText().toString());
        view("书房电脑   ▲");
        waitForReceiver("controller connected");
        HostTapPreferences saved = new HostTapPreferences(activity);
        assertEquals(Collections.singletonList(receiver.pairingLink()), saved.hostTapPairingLinks());
        assertEquals(receiver.pairingLink(), saved.hostTapPairingLink());
        // Dumps every stored preference; the word token must not appear, so the link is not stored
        // as plain text.
        String stored = activity.getSharedPreferences("keytrans_preferences", Context.MODE_PRIVATE)
                .getAll().toString();
        assertFalse(stored, stored.contains("token"));
    }

    @Test
    public void badLinksShowToasts() {
        launch();
        press("未连接电脑   ▼");
        // A link with another scheme and an empty field each raise their own toast.
        field("粘贴 sofatap://pair 配对链接").setText("https://example.invalid/pair");
        press("连接");
        assertEquals("请粘贴电脑接收器提供的配对链接", ShadowToast.getTextOfLatestToast());
        field("粘贴 sofatap://pair 配对链接").setText("");
        press("连接");
        assertEquals("请输入有效的配对链接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deepLinkFillsTheFieldAtLaunchAndWhileRunning() {
        Intent first = new Intent(Intent.ACTION_VIEW, Uri.parse(receiver.pairingLink()));
        // Launching with a view intent fills the field but leaves connecting to the user.
        controller = Robolectric.buildActivity(MainActivity.class, first).setup();
        activity = controller.get();
        assertEquals(receiver.pairingLink(), field("粘贴 sofatap://pair 配对链接").getText().toString());
        view("连接");
        // Changing the name keeps the link valid but different, so the new intent visibly replaces
        // the field.
        String other = receiver.pairingLink().replace("name=", "name=X");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(other)));
        assertEquals(other, field("粘贴 sofatap://pair 配对链接").getText().toString());
        // Links with another scheme, or with a path other than pair, are ignored and the field
        // keeps the previous link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://pair/x")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sofatap://other?x=1")));
        assertEquals(other, field("粘贴 sofatap://pair 配对链接").getText().toString());
        // None of these intents connects.
        assertNull(find("书房电脑   ▲"));
    }
}
