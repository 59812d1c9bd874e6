/*
 * Checks how HostTapPreferences keeps pairing links in the app's shared preferences. The list is
 * kept newest first, without duplicates or invalid links, and a single saved link is returned when
 * no list exists. Entries whose stored ciphertext or IV cannot be read are dropped and their keys
 * removed rather than causing a failure. A keystore provider is registered before each test and
 * removed after it.
 */
package com.ixreto.hosttap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixreto.hosttap.stubs.KeystoreStandIn;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The saved links: their order, duplicates, unreadable entries and the single-link fallback. */
@RunWith(RobolectricTestRunner.class)
public class HostTapPreferencesTest {
    private static final String A = link("a");
    private static final String B = link("b");
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A raw view of the same preferences file, used to corrupt entries and to check which keys
     * remain.
     */
    private final SharedPreferences stored = context.getSharedPreferences("keytrans_preferences", Context.MODE_PRIVATE);
    private HostTapPreferences preferences;

    @Before
    public void registerKeystore() {
        KeystoreStandIn.register();
        preferences = new HostTapPreferences(context);
    }

    @After
    public void removeKeystore() {
        KeystoreStandIn.unregister();
    }

    @Test
    public void newestFirstWithoutDuplicatesOrInvalidLinks() throws Exception {
        preferences.rememberHostTapPairingLink(A);
        preferences.rememberHostTapPairingLink(B);
        preferences.rememberHostTapPairingLink(A);
        assertEquals(Arrays.asList(A, B), preferences.hostTapPairingLinks());
        assertEquals(A, preferences.hostTapPairingLink());
        // null, empty, invalid and repeated entries are dropped, keeping first-occurrence order:
        // B, then A.
        preferences.saveHostTapPairingLinks(Arrays.asList(null, "", B, "sofatap://pair?junk", B, A));
        assertEquals(Arrays.asList(B, A), preferences.hostTapPairingLinks());
        // Saving null clears the list.
        preferences.saveHostTapPairingLinks(null);
        assertEquals(Collections.emptyList(), preferences.hostTapPairingLinks());
    }

    @Test
    public void singleLinkStandsInForAMissingList() throws Exception {
        assertEquals(Collections.emptyList(), preferences.hostTapPairingLinks());
        // With no list stored, the single saved link is returned as a one-item list.
        preferences.saveHostTapPairingLink(A);
        assertEquals(List.of(A), preferences.hostTapPairingLinks());
    }

    @Test
    public void unreadableEntriesAreCleared() throws Exception {
        preferences.rememberHostTapPairingLink(A);
        // Corrupting the list's ciphertext still yields A, which matches the single saved link,
        // and the list's IV key is removed.
        stored.edit().putString("hosttap_pairings_ciphertext", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertEquals(List.of(A), preferences.hostTapPairingLinks());
        assertFalse(stored.contains("hosttap_pairings_iv"));
        // A non-Base64 IV for the single link reads back as an empty string, and its ciphertext
        // key is removed.
        stored.edit().putString("hosttap_pairing_iv", "not base64!").commit();
        assertEquals("", preferences.hostTapPairingLink());
        assertFalse(stored.contains("hosttap_pairing_ciphertext"));
        preferences.rememberHostTapPairingLink(B);
        // After clearing, a fresh save must read back normally.
        preferences.clearHostTapPairing();
        preferences.saveHostTapPairingLink(A);
        assertEquals(A, preferences.hostTapPairingLink());
    }

    private static String link(String host) {
        // A link with the given host, port 1, a 32-character token and a 64-digit fingerprint.
        return "sofatap://pair?host=" + host + "&port=1&token=" + "t".repeat(32) + "&fingerprint=" + "0".repeat(64);
    }
}
