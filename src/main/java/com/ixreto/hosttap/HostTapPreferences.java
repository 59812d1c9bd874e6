/*
 * Keeps the remote's small state in one private SharedPreferences file: a draft, a sent prefix and
 * an uncertain-delivery flag in plain text, and pairing links encrypted with AES-GCM under Android
 * Keystore keys. There are two encrypted slots, a single most-recent link and a JSON list of
 * links, and each has its own key alias and its own IV and ciphertext entries. Reads fall back
 * from the list to the single link, and a slot that fails to decrypt or parse is cleared along
 * with its key. rememberHostTapPairingLink writes both slots in turn.
 */
package com.ixreto.hosttap;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;

public final class HostTapPreferences {
    private static final String PREFS = "keytrans_preferences";

    private static final String PAIRING_ALIAS = "com.ixreto.keytrans.hosttap-pairing";
    private static final String PAIRINGS_ALIAS = "com.ixreto.keytrans.hosttap-pairings";
    private static final String PAIRINGS_IV = "hosttap_pairings_iv";
    private static final String PAIRINGS_VALUE = "hosttap_pairings_ciphertext";
    private static final String PAIRING_IV = "hosttap_pairing_iv";
    private static final String PAIRING_VALUE = "hosttap_pairing_ciphertext";

    private final SharedPreferences values;

    public HostTapPreferences(Context context) {
        values = context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String hostTapDraft() { return values.getString("hosttap_local_draft", ""); }
    public String hostTapSentPrefix() { return values.getString("hosttap_sent_prefix", ""); }
    public boolean hostTapUncertain() { return values.getBoolean("hosttap_delivery_uncertain", false); }
    /**
     * The draft is written with apply, which returns before writing, while the sent prefix and
     * uncertain flag use commit, which writes before returning.
     */
    public void setHostTapDraft(String draft) { values.edit().putString("hosttap_local_draft", draft == null ? "" : draft).apply(); }
    public void setHostTapSentPrefix(String value) { values.edit().putString("hosttap_sent_prefix", value == null ? "" : value).commit(); }
    public void setHostTapUncertain(boolean value) { values.edit().putBoolean("hosttap_delivery_uncertain", value).commit(); }
    /**
     * Returns the single stored link, or an empty string when either entry is missing. A Base64
     * error or a decryption failure, including a GCM tag mismatch on altered data, wipes the slot
     * and its key so later reads return empty.
     */
    public String hostTapPairingLink() {
        String iv = values.getString(PAIRING_IV, null);
        String encrypted = values.getString(PAIRING_VALUE, null);
        if (iv == null || encrypted == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                keystoreKey(PAIRING_ALIAS),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            );
            return new String(
                cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            );
        } catch (GeneralSecurityException | IllegalArgumentException error) {
            clearHostTapPairing();
            return "";
        }
    }
    /**
     * Returns the stored links that still parse, without repeats and in stored order. With no list
     * slot it falls back to a one-element or empty list from the single slot; a list that fails to
     * decrypt or is not a JSON array is cleared and the same fallback applies. Every branch
     * returns a new ArrayList, which rememberHostTapPairingLink then changes.
     */
    public List<String> hostTapPairingLinks() {
        String iv = values.getString(PAIRINGS_IV, null);
        String encrypted = values.getString(PAIRINGS_VALUE, null);
        if (iv == null || encrypted == null) {
            String single = hostTapPairingLink();
            List<String> singleList = new ArrayList<>();
            if (!single.isEmpty()) {
                singleList.add(single);
            }
            return singleList;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                keystoreKey(PAIRINGS_ALIAS),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            );
            String json = new String(
                cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            );
            JSONArray array = new JSONArray(json);
            List<String> links = new ArrayList<>();
            for (int index = 0; index < array.length(); index += 1) {
                // Entries that fail parse, including non-string values that optString renders as
                // text, are skipped without clearing the slot.
                String link = array.optString(index, "");
                if (!link.isEmpty() && !links.contains(link)) {
                    try {
                        HostTapPairing.parse(link);
                        links.add(link);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            return links;
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException error) {
            // Clearing also deletes the list key, so the next save generates a new one.
            clearHostTapPairingLinks();
            String legacy = hostTapPairingLink();
            List<String> links = new ArrayList<>();
            if (!legacy.isEmpty()) {
                links.add(legacy);
            }
            return links;
        }
    }
    /**
     * Moves the link to the front and drops its earlier copy, so [B, A] plus A becomes [A, B],
     * then rewrites the list slot and the single slot.
     */
    public void rememberHostTapPairingLink(String link) throws GeneralSecurityException {
        List<String> links = hostTapPairingLinks();
        links.remove(link);
        links.add(0, link);
        saveHostTapPairingLinks(links);
        saveHostTapPairingLink(link);
    }
    /**
     * Skips null, empty, repeated and unparseable links, keeping the first occurrence order; a
     * null list saves an empty array.
     */
    public void saveHostTapPairingLinks(List<String> links) throws GeneralSecurityException {
        JSONArray array = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        if (links != null) {
            for (String link : links) {
                if (link != null && !link.isEmpty() && seen.add(link)) {
                    try {
                        HostTapPairing.parse(link);
                        array.put(link);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the provider picks a new
        // IV on each call, and getIV reads it so it can be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey(PAIRINGS_ALIAS));
        byte[] encrypted = cipher.doFinal(array.toString().getBytes(StandardCharsets.UTF_8));
        values.edit()
            .putString(PAIRINGS_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(PAIRINGS_VALUE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply();
    }
    /**
     * The entries and the key are removed together; a ciphertext left without its key could not be
     * decrypted and would only be cleared on the next read.
     */
    public void clearHostTapPairingLinks() {
        values.edit().remove(PAIRINGS_IV).remove(PAIRINGS_VALUE).apply();
        deleteKey(PAIRINGS_ALIAS);
    }
    /**
     * Overwrites the single slot without validating the link; link must not be null.
     */
    public void saveHostTapPairingLink(String link) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey(PAIRING_ALIAS));
        byte[] encrypted = cipher.doFinal(link.getBytes(StandardCharsets.UTF_8));
        values.edit()
            .putString(PAIRING_IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .putString(PAIRING_VALUE, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply();
    }

    public void clearHostTapPairing() {
        values.edit().remove(PAIRING_IV).remove(PAIRING_VALUE).apply();
        deleteKey(PAIRING_ALIAS);
    }

    /**
     * Returns the AES key stored under alias, or creates one limited to GCM without padding and
     * with randomized encryption required, so every encryption must let the cipher choose the IV.
     * Failures to open the store or read the key are turned into one GeneralSecurityException.
     */
    private SecretKey keystoreKey(String alias) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Key existing = keyStore.getKey(alias, null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            );
            generator.init(
                new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()
            );
            return generator.generateKey();
        } catch (IOException | KeyStoreException | UnrecoverableKeyException e) {
            throw new GeneralSecurityException("Secure storage is unavailable");
        }
    }

    /**
     * Failures to open the store or delete the entry are ignored, so the clear methods never throw
     * from here.
     */
    private void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
            }
        } catch (GeneralSecurityException | IOException ignored) {
        }
    }
}
