/*
 * Builds a one-screen remote control in code and passes touch, key, text and pairing actions to a
 * HostTapClient, which reports connection state back through onState. On the touch pad, one-finger
 * motion moves the cursor and a tap is a left click. Two-finger drags scroll the computer and may
 * end in a decaying fling, while three-finger drags scroll this ScrollView. Arrow keys either send
 * key presses or, in joystick mode, drive a 30 ms repeating move on the main looper. Draft text,
 * the sent prefix and an uncertain-delivery flag are kept in HostTapPreferences, and an
 * unconfirmed send blocks further sends until the user allows a resend.
 */
package com.ixreto.hosttap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection is opened by onVisible, connectFromField, selectPairing and removePairing, and
 * closed by onHidden and removePairing; attaching the view does not connect anything.
 */
final class HostTapRemoteView extends ScrollView implements HostTapClient.Listener {
    /**
     * ARGB colour constants. PAGE is also the dark text colour on MINT-filled buttons, which are
     * primary or selected.
     */
    private static final int PAGE = 0xFF0A0D11;
    private static final int PANEL = 0xFF141920;
    private static final int PANEL_HIGHLIGHT = 0xFF1C252D;
    private static final int INK = 0xFFF3F6F5;
    private static final int MUTED = 0xFF99A6B0;
    private static final int MINT = 0xFFB8F3D0;
    /**
     * Request code passed to startActivityForResult in scanPairingQr, so the scanner's result is
     * delivered to the hosting Activity rather than to this view.
     */
    static final int REQUEST_QR_SCAN = 6412;

    private final Activity activity;
    private final HostTapPreferences preferences;
    private final HostTapClient client;
    private final TextView computerName;
    private final TextView connectionStatus;
    private final LinearLayout pairingList;
    private final LinearLayout pairedEntries;
    private final EditText pairingLink;
    private final Button connectButton;
    private final Button dragButton;
    private final Button keyboardButton;
    private final LinearLayout textCard;
    private final TextView textHelp;
    private final EditText draft;
    private final TextView deliveryStatus;
    private final Button resendButton;
    private final TouchPadGestures touchPadGestures;
    /**
     * Views that updateControls enables or disables together from client.canControl(): the right
     * click, remote backspace, modifier and key buttons.
     */
    private final List<View> inputControls = new ArrayList<>();
    /**
     * The D-pad buttons, which updateArrowButtons tints and which get extra touch handling for
     * joystick mode.
     */
    private final List<Button> arrowButtons = new ArrayList<>();
    /**
     * Posts joystickTick on the main looper, apart from this view's own queue, so stopJoystick is
     * what ends the chain on detach, on hide and when control is lost.
     */
    private final Handler joystickHandler = new Handler(Looper.getMainLooper());
    /**
     * Directions ("up", "down", "left", "right") held down in joystick mode; each tick builds its
     * movement vector from this set.
     */
    private final Set<String> heldDirections = new HashSet<>();
    /**
     * Arrow keys whose press started in joystick mode, keyed by direction rather than pointer id,
     * so the later events of that press are still consumed.
     */
    private final Set<String> joystickPointers = new HashSet<>();
    /**
     * Latched modifier keys that go with the next remote key and are then cleared.
     */
    private final Set<String> activeModifiers = new HashSet<>();
    /**
     * Modifier buttons keyed "ctrl", "win" and "alt"; updatePairingSelector relabels the last two
     * for macOS pairings.
     */
    private final Map<String, Button> modifierButtons = new HashMap<>();
    private boolean dragging;
    /**
     * True when a text send may or may not have reached the computer. It is persisted, so it
     * survives the view being rebuilt, and it blocks sendDraft until the resend button clears it.
     */
    private boolean uncertain;
    /**
     * True from sendDraft until handleAction processes the reply, which blocks a second send.
     */
    private boolean sending;
    /**
     * Set by the resend button so the next send carries the whole draft instead of only the part
     * after lastSentDraft; any edit to the draft clears it.
     */
    private boolean manualResend;
    private boolean joystickMode;
    /**
     * uptimeMillis when the first direction went down; the tick speed grows with the time since
     * then.
     */
    private long joystickStartedAt;
    private boolean keyboardVisible;
    /**
     * The full draft at the moment of the last send; on acceptance its length is cut from the
     * front of the box.
     */
    private String sentSnapshot;
    /**
     * Prefix of the draft already delivered, restored from preferences, where an empty stored
     * value means none. While it is set, sendDraft sends only what follows it.
     */
    private String lastSentDraft;
    private boolean pairingExpanded;
    /**
     * The decor-view observer the layout listener was added to, kept so removal uses that same
     * instance.
     */
    private ViewTreeObserver keyboardObserver;
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
            this::syncKeyboardVisibility;
    private final Runnable joystickTick = new Runnable() {
        @Override
        public void run() {
            // Ends the repeat chain once joystick mode is off, no direction is held, or the client
            // can no longer take input.
            if (!joystickMode || heldDirections.isEmpty() || !client.canControl()) {
                stopJoystick();
                return;
            }
            // Opposite directions cancel out, so holding left and right gives x = 0; y grows
            // downward, as in screen coordinates.
            float x = (heldDirections.contains("right") ? 1 : 0) - (heldDirections.contains("left") ? 1 : 0);
            float y = (heldDirections.contains("down") ? 1 : 0) - (heldDirections.contains("up") ? 1 : 0);
            // Scales diagonals by about 1/√2 so each tick covers the same distance as a straight
            // press; for example, up plus right moves (0.7071, -0.7071) times the speed.
            if (x != 0 && y != 0) {
                x *= 0.7071f;
                y *= 0.7071f;
            }
            // Speed starts at dp(3) and gains one dp for every 90 ms held, capped at dp(16). At
            // density 2 that is 6 px at first, 26 px after 900 ms, and the 32 px cap from about
            // 1170 ms on.
            long held = SystemClock.uptimeMillis() - joystickStartedAt;
            float speed = Math.min(dp(16), dp(3) + (held / 90f) * getResources().getDisplayMetrics().density);
            client.move(x * speed, y * speed);
            // Reposts itself every 30 ms, so a held direction sends roughly 33 moves a second.
            joystickHandler.postDelayed(this, 30);
        }
    };

    /**
     * Builds the whole view tree, restores the draft, sent prefix and uncertain flag from
     * preferences, and wires the listeners. The client is created before any view field is
     * assigned, so a state callback can arrive early, and onState guards against that.
     */
    HostTapRemoteView(Activity host, HostTapPreferences storage) {
        super(host);
        activity = host;
        preferences = storage;
        client = new HostTapClient(this);

        // With fill-viewport the root is stretched to at least the visible height, which lets the
        // weighted touch pad take up the leftover space.
        setFillViewport(true);
        setBackgroundColor(PAGE);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(4));
        addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Reuses card() only for its vertical layout; padding and the panel background are
        // stripped so the pairing list sits flush.
        LinearLayout connectionPane = card();
        connectionPane.setPadding(0, 0, 0, 0);
        connectionPane.setBackgroundColor(Color.TRANSPARENT);
        root.addView(connectionPane, topMargin(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                0));

        // The header, with logo, computer name, status, guide and settings, is placed later as an
        // overlay at the top of the touch pad rather than in the root column.
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView brand = new ImageView(host);
        brand.setImageResource(R.drawable.hosttap_mark);
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(dp(40), dp(40));
        brandParams.rightMargin = dp(9);
        header.addView(brand, brandParams);
        LinearLayout textStack = new LinearLayout(host);
        textStack.setOrientation(LinearLayout.VERTICAL);
        textStack.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(
                textStack,
                new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1));
        // Tapping the computer name toggles the pairing list; the ▲/▼ marker in its text is
        // written by updatePairingSelector.
        computerName = text(R.string.hosttap_not_connected, 14, INK, true);
        computerName.setSingleLine(true);
        computerName.setEllipsize(TextUtils.TruncateAt.END);
        computerName.setClickable(true);
        computerName.setFocusable(true);
        textStack.addView(computerName, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        connectionStatus = text(R.string.hosttap_not_connected, 12, MUTED, false);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(3);
        textStack.addView(connectionStatus, statusParams);
        Button guide = button("?", false);
        guide.setTextSize(20);
        guide.setContentDescription(getString(R.string.hosttap_guide));
        header.addView(guide, new LinearLayout.LayoutParams(dp(42), dp(42)));
        Button settings = button("⚙", false);
        settings.setTextSize(18);
        settings.setContentDescription(getString(R.string.hosttap_controls_title));
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(dp(42), dp(42));
        settingsParams.leftMargin = dp(6);
        header.addView(settings, settingsParams);

        // Stays hidden until the user expands it through the computer name or setPairingLink
        // supplies a link.
        pairingList = new LinearLayout(host);
        pairingList.setOrientation(LinearLayout.VERTICAL);
        pairingList.setVisibility(View.GONE);
        connectionPane.addView(pairingList, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                8));
        // Rebuilt by renderPairingEntries from the stored links when pairings change or the list
        // opens.
        pairedEntries = new LinearLayout(host);
        pairedEntries.setOrientation(LinearLayout.VERTICAL);
        pairingList.addView(pairedEntries);
        TextView addTitle = text(
                R.string.hosttap_pairing_add_device, 14, INK, true);
        pairingList.addView(addTitle, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                10));
        pairingLink = field(R.string.hosttap_pair_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        pairingLink.setSingleLine(true);
        pairingList.addView(pairingLink, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                8));
        LinearLayout pairActions = new LinearLayout(host);
        pairActions.setOrientation(LinearLayout.HORIZONTAL);
        pairingList.addView(pairActions);
        Button scan = button(R.string.hosttap_scan_qr, false);
        Button paste = button(R.string.hosttap_paste, false);
        connectButton = button(R.string.hosttap_connect, true);
        pairActions.addView(scan, new LinearLayout.LayoutParams(0, dp(44), 1));
        pairActions.addView(paste, weightedMargin(0, dp(44), 1, 8, 0));
        pairingList.addView(connectButton, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(44),
                8));

        // A single gesture instance holds all touch-pad state, so onHidden can cancel a running
        // fling through it.
        touchPadGestures = new TouchPadGestures();
        FrameLayout touchPad = new FrameLayout(host);
        GradientDrawable touchBackground = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {0xFF13211E, 0xFF10171D});
        touchBackground.setCornerRadius(dp(30));
        touchBackground.setStroke(dp(1), 0xFF283B38);
        touchPad.setBackground(touchBackground);
        touchPad.setClickable(true);
        touchPad.setFocusable(true);
        touchPad.setContentDescription(getString(R.string.hosttap_touchpad)
                + ". " + getString(R.string.hosttap_touchpad_help));
        // The header overlay is pinned to the top of the pad, while the hint below is centred over
        // the whole pad area.
        FrameLayout.LayoutParams headerOverlay = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54), Gravity.TOP);
        headerOverlay.leftMargin = dp(12);
        headerOverlay.rightMargin = dp(12);
        headerOverlay.topMargin = dp(8);
        touchPad.addView(header, headerOverlay);

        LinearLayout hint = new LinearLayout(host);
        hint.setOrientation(LinearLayout.VERTICAL);
        hint.setGravity(Gravity.CENTER);
        TextView mark = text("⌖", 44, MINT, false);
        mark.setGravity(Gravity.CENTER);
        TextView touchTitle = text(R.string.hosttap_touchpad, 14, INK, true);
        TextView touchHint = text(R.string.hosttap_touchpad_help, 11, MUTED, false);
        touchHint.setGravity(Gravity.CENTER);
        hint.addView(mark);
        hint.addView(touchTitle, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                3));
        hint.addView(touchHint, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                2));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        touchPad.addView(hint, hintParams);
        touchPad.setOnTouchListener(touchPadGestures);
        touchPad.setMinimumHeight(dp(170));
        // A height of 0 with weight 1 and a 170 dp minimum gives the pad whatever height the other
        // rows leave inside the fill-viewport root.
        LinearLayout.LayoutParams touchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        touchParams.topMargin = dp(8);
        root.addView(touchPad, touchParams);

        LinearLayout mouseActions = new LinearLayout(host);
        mouseActions.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(mouseActions, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42), 8));
        // Right click is gated through inputControls; the drag button is enabled separately by
        // updateControls and setDragging.
        Button rightClick = button(R.string.hosttap_right_click, false);
        inputControls.add(rightClick);
        dragButton = button(R.string.hosttap_drag, false);
        mouseActions.addView(rightClick, new LinearLayout.LayoutParams(0, dp(42), 1));
        mouseActions.addView(dragButton, weightedMargin(0, dp(42), 1, 8, 0));

        LinearLayout keys = new LinearLayout(host);
        keys.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(keys, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                12));
        LinearLayout shortcutColumn = new LinearLayout(host);
        shortcutColumn.setOrientation(LinearLayout.VERTICAL);
        keys.addView(shortcutColumn, new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1));
        LinearLayout compactKeys = new LinearLayout(host);
        shortcutColumn.addView(compactKeys, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        // Plain keys always send at once through addKey; only the arrow keys react to joystick
        // mode.
        addKey(compactKeys, "Esc", "escape");
        addKey(compactKeys, "Tab", "tab");
        addKey(compactKeys, "↵", "enter");
        Button remoteBackspace = button(R.string.hosttap_remote_backspace, false);
        remoteBackspace.setTextSize(13);
        LinearLayout.LayoutParams remoteBackspaceParams =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        remoteBackspaceParams.leftMargin = dp(5);
        compactKeys.addView(remoteBackspace, remoteBackspaceParams);
        inputControls.add(remoteBackspace);
        // Sends backspace to the computer, separate from editing the local draft, and uses up any
        // latched modifiers like the other keys do.
        remoteBackspace.setOnClickListener(view -> sendRemoteKey("backspace"));
        LinearLayout systemControls = new LinearLayout(host);
        shortcutColumn.addView(systemControls, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(42),
                5));
        // The key strings stay "ctrl", "win" and "alt" whatever the labels show, so a macOS
        // pairing still sends "win" for ⌘.
        addModifier(systemControls, "ctrl", "ctrl");
        addModifier(systemControls, "Win", "win");
        addModifier(systemControls, "alt", "alt");
        // Left out of inputControls, so the local keyboard and composer can be opened while
        // disconnected.
        keyboardButton = button("⌨", false);
        keyboardButton.setTextSize(18);
        keyboardButton.setContentDescription(getString(R.string.hosttap_open_keyboard));
        LinearLayout.LayoutParams keyboardParams = new LinearLayout.LayoutParams(0, dp(40), 1);
        keyboardParams.leftMargin = dp(5);
        systemControls.addView(keyboardButton, keyboardParams);
        LinearLayout dpad = new LinearLayout(host);
        dpad.setOrientation(LinearLayout.VERTICAL);
        // A fixed 132×88 dp pad in two weighted rows: up alone on top, and left, down, right below
        // it.
        LinearLayout.LayoutParams dpadParams = new LinearLayout.LayoutParams(dp(132), dp(88));
        dpadParams.leftMargin = dp(8);
        keys.addView(dpad, dpadParams);
        LinearLayout topArrow = new LinearLayout(host);
        dpad.addView(topArrow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1));
        addKey(topArrow, "↑", "up");
        LinearLayout bottomArrows = new LinearLayout(host);
        LinearLayout.LayoutParams bottomArrowsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1);
        bottomArrowsParams.topMargin = dp(4);
        dpad.addView(bottomArrows, bottomArrowsParams);
        addKey(bottomArrows, "←", "left");
        addKey(bottomArrows, "↓", "down");
        addKey(bottomArrows, "→", "right");

        // The composer card stays hidden until the system keyboard is opened or a persisted
        // uncertain send is restored.
        textCard = card();
        root.addView(textCard, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16));
        textCard.setVisibility(View.GONE);
        LinearLayout textHeader = new LinearLayout(host);
        textHeader.setGravity(Gravity.CENTER_VERTICAL);
        textCard.addView(textHeader, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(44), 0));
        TextView composerTitle = text(R.string.hosttap_text, 17, INK, true);
        textHeader.addView(composerTitle, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button closeComposer = button("×", false);
        closeComposer.setContentDescription(getString(R.string.hosttap_close_text));
        textHeader.addView(closeComposer, new LinearLayout.LayoutParams(dp(40), dp(40)));
        textHelp = text(R.string.hosttap_not_connected, 12, MUTED, false);
        textCard.addView(textHelp, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
        // Uses SendActionEditText so the multi-line draft still offers a send action on the soft
        // keyboard.
        draft = draftField(R.string.hosttap_draft_hint, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        draft.setGravity(Gravity.TOP | Gravity.START);
        draft.setMinLines(3);
        draft.setMaxLines(7);
        draft.setPadding(dp(12), dp(11), dp(12), dp(11));
        // NO_EXTRACT_UI stops the IME from taking over the screen with a full-screen editor, for
        // example in landscape.
        draft.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The saved draft is set before the TextWatcher is attached, so restoring it neither
        // writes preferences again nor changes the status line.
        draft.setText(preferences.hostTapDraft());
        String persistedSent = preferences.hostTapSentPrefix();
        lastSentDraft = persistedSent.isEmpty() ? null : persistedSent;
        uncertain = preferences.hostTapUncertain();
        // A restored uncertain send reopens the composer so the warning and the resend button are
        // visible.
        if (uncertain) textCard.setVisibility(View.VISIBLE);
        textCard.addView(draft, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        deliveryStatus = text("", 12, MUTED, false);
        textCard.addView(deliveryStatus, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        // At start-up an uncertain delivery takes precedence over an already-sent prefix.
        if (uncertain) {
            deliveryStatus.setText(R.string.hosttap_text_uncertain);
        } else if (lastSentDraft != null) {
            deliveryStatus.setText(R.string.hosttap_sent_status);
        }
        draft.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence source, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence source, int start, int before, int count) {
                // Each edit writes the draft to preferences, so the text survives the view being
                // rebuilt.
                preferences.setHostTapDraft(source.toString());
                // Any edit after pressing resend withdraws that permission and requires another
                // explicit confirmation.
                if (manualResend) manualResend = false;
                // Warns when the delivered prefix has been changed, and sendDraft will then refuse
                // to send. For example, with "Hello" delivered, editing the box to "Help" no
                // longer starts with "Hello".
                if (lastSentDraft != null && !source.toString().startsWith(lastSentDraft)) {
                    deliveryStatus.setText(R.string.hosttap_sent_prefix_edited);
                } else if (lastSentDraft != null && !uncertain && !sending) {
                    deliveryStatus.setText(R.string.hosttap_sent_status);
                }
                updateControls();
            }
            @Override public void afterTextChanged(Editable source) {
            }
        });
        draft.setOnEditorActionListener((view, actionId, event) -> {
            // IME_NULL covers Enter from a hardware keyboard, and the key-event test covers Enter
            // that arrives as an editor action carrying an event.
            boolean enterKey = actionId == EditorInfo.IME_NULL
                    || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN);
            // Shift+Enter returns false so the field inserts a newline instead of sending.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.isShiftPressed()) {
                return false;
            }
            if (actionId == EditorInfo.IME_ACTION_SEND
                    || actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
                sendDraft();
                return true;
            }
            return false;
        });
        // Hardware Enter can also reach the key listener; the same rule applies, with Shift+Enter
        // giving a newline and plain Enter sending.
        draft.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.isShiftPressed()) return false;
                sendDraft();
                return true;
            }
            return false;
        });
        // updateControls shows this button whenever a send is uncertain or a sent prefix is
        // pending.
        resendButton = button(R.string.hosttap_allow_resend, false);
        textCard.addView(resendButton, topMargin(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(40), 5));

        computerName.setOnClickListener(view -> setPairingExpanded(!pairingExpanded));
        guide.setOnClickListener(view -> showGestureGuide());
        settings.setOnClickListener(view -> showControllerSettings());
        scan.setOnClickListener(view -> scanPairingQr());
        paste.setOnClickListener(view -> pasteLink());
        connectButton.setOnClickListener(view -> connectFromField());
        rightClick.setOnClickListener(view -> client.click("right"));
        dragButton.setOnClickListener(view -> setDragging(!dragging));
        keyboardButton.setOnClickListener(view -> toggleSystemKeyboard());
        closeComposer.setOnClickListener(view -> closeComposer());
        // Clears the persisted uncertain flag and sets manualResend, so the next sendDraft sends
        // the whole draft rather than only what follows the stored prefix.
        resendButton.setOnClickListener(view -> {
            uncertain = false;
            preferences.setHostTapUncertain(false);
            manualResend = true;
            deliveryStatus.setText(R.string.hosttap_send_confirmed);
            updateControls();
        });
        // Initial refresh of the selector label and entries, the enabled states, the keyboard
        // button style and the arrow tint.
        loadSavedPairing();
        updateControls();
        updateKeyboardButton();
        updateArrowButtons();
    }

    @Override
    protected void onAttachedToWindow() {
        // Listens for global layout on the decor view to notice the soft keyboard opening or
        // closing, then checks once right away in case no layout pass follows.
        super.onAttachedToWindow();
        View contentView = activity.getWindow().getDecorView();
        keyboardObserver = contentView.getViewTreeObserver();
        if (keyboardObserver.isAlive()) {
            keyboardObserver.addOnGlobalLayoutListener(keyboardLayoutListener);
        }
        syncKeyboardVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the joystick repeat, which runs on its own main-looper handler, then removes the
        // layout listener from the observer it was added to, provided that observer is still
        // alive.
        stopJoystick();
        if (keyboardObserver != null && keyboardObserver.isAlive()) {
            keyboardObserver.removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        keyboardObserver = null;
        super.onDetachedFromWindow();
    }

    /**
     * Refreshes the pairing UI and auto-connects to the saved pairing only when the link field is
     * empty and the client is neither connected nor connecting, so a link waiting in the field is
     * left for the user to submit.
     */
    void onVisible() {
        loadSavedPairing();
        HostTapPairing savedPairing = savedPairing();
        if (savedPairing != null && pairingLink.getText().toString().trim().isEmpty()
                && !client.isConnected() && !client.isConnecting()) {
            client.connect(savedPairing);
        }
    }

    /**
     * Resets all live input before disconnecting. It stops the touch-pad fling and joystick
     * repeats, asks the computer to release a held drag without waiting for the reply, hides the
     * keyboard, then disconnects with a fixed status message.
     */
    void onHidden() {
        touchPadGestures.cancel();
        stopJoystick();
        if (dragging) client.setDragging(false, result -> { });
        dragging = false;
        hideSystemKeyboard();
        client.disconnect("未连接电脑");
        updateControls();
    }

    /**
     * A null link becomes empty text; the cursor moves to the end and the pairing list opens so
     * the link is visible.
     */
    void setPairingLink(String link) {
        pairingLink.setText(link == null ? "" : link);
        pairingLink.setSelection(pairingLink.length());
        setPairingExpanded(true);
    }

    /**
     * Fills the field and connects at once. connectFromField then saves the link and clears the
     * field, or shows a toast if the link does not parse.
     */
    void acceptScannedPairingLink(String link) {
        setPairingLink(link);
        connectFromField();
    }

    @Override
    public void onState(
            String status, boolean connecting, boolean connected, boolean inputReady,
            boolean protectedFocus, String computerDisplayName) {
        // runOnUiThread runs the block inline when already on the UI thread, and otherwise queues
        // it there.
        activity.runOnUiThread(() -> {
            // Guards against a callback that runs before the constructor has assigned the views.
            if (computerName == null) return;
            // The connected computer's own name replaces the saved label only while connected.
            updatePairingSelector(
                    savedPairing(), connected ? computerDisplayName : null);
            connectionStatus.setText(status);
            // Protected focus turns the status orange, ready input turns it mint, and anything
            // else is muted.
            connectionStatus.setTextColor(
                    protectedFocus ? 0xFFFFB38A
                            : (connected && inputReady ? MINT : MUTED));
            if (protectedFocus) {
                textHelp.setText(R.string.hosttap_protected_focus);
            } else if (connected && inputReady) {
                textHelp.setText(R.string.hosttap_connected);
            } else {
                textHelp.setText(status);
            }
            // Joystick motion stops whenever input cannot be delivered, and the held set is
            // cleared, so motion resumes only after a new press.
            if (!connected || !inputReady || protectedFocus) stopJoystick();
            // A lost connection resets the drag button locally, without sending any request.
            if (!connected && dragging) {
                dragging = false;
                dragButton.setText(R.string.hosttap_drag);
            }
            updateControls();
        });
    }

    /**
     * Only "text" results change state; for any other type this just refreshes the controls.
     */
    private void handleAction(String type, HostTapClient.Result result) {
        if ("text".equals(type)) {
            sending = false;
            // On acceptance, if the box still starts with what was sent, only the text typed since
            // stays in the box. For example, after "Hi" was sent and " there" was typed, "Hi
            // there" becomes " there". If the sent part was edited meanwhile, delivery is marked
            // uncertain instead.
            if (result.accepted) {
                String current = draft.getText().toString();
                if (!current.equals(sentSnapshot) && !current.startsWith(sentSnapshot)) {
                    deliveryStatus.setText("发送已确认，但草稿已被修改。请检查电脑后再继续。");
                    uncertain = true;
                    preferences.setHostTapUncertain(true);
                    manualResend = false;
                } else {
                    String remainder = current.substring(sentSnapshot.length());
                    draft.setText(remainder);
                    draft.setSelection(draft.length());
                    // The whole snapshot counts as delivered, so the pending prefix is cleared in
                    // memory and in preferences.
                    lastSentDraft = null;
                    preferences.setHostTapSentPrefix("");
                    deliveryStatus.setText(R.string.hosttap_sent_status);
                    uncertain = false;
                    manualResend = false;
                    preferences.setHostTapUncertain(false);
                }
            } else if (result.uncertain) {
                uncertain = true;
                preferences.setHostTapUncertain(true);
                deliveryStatus.setText(R.string.hosttap_text_uncertain);
            } else {
                deliveryStatus.setText(result.error);
            }
        }
        updateControls();
    }

    /**
     * Sends the draft, or only its unsent tail when a delivered prefix is pending, and leaves the
     * outcome to handleAction. It returns silently on an empty draft, a send in flight, an
     * uncertain earlier send, no control, or protected focus.
     */
    private void sendDraft() {
        String value = draft.getText().toString();
        if (value.isEmpty() || sending || uncertain || !client.canControl()
                || client.isProtectedFocus()) return;
        // The limit counts UTF-16 code units through String.length, so a character outside the BMP
        // counts twice.
        if (value.length() > 16_000) {
            deliveryStatus.setText("文字超过 16,000 个 UTF-16 单元，请分段发送。");
            return;
        }
        String suffix = value;
        // For example, with lastSentDraft "Hello", the draft "Hello world" sends " world", and a
        // draft equal to "Hello" sends nothing. manualResend skips this and sends the full draft.
        if (!manualResend && lastSentDraft != null) {
            if (!value.startsWith(lastSentDraft)) {
                deliveryStatus.setText(R.string.hosttap_sent_prefix_edited);
                return;
            }
            suffix = value.substring(lastSentDraft.length());
            if (suffix.isEmpty()) return;
        }
        // The snapshot is the whole draft, not the suffix, because handleAction cuts the
        // snapshot's length from the box on success.
        sentSnapshot = value;
        // Set to sending before the request goes out, so updateControls disables resend and a
        // second Enter is ignored.
        sending = true;
        deliveryStatus.setText("正在等待电脑确认… 请勿重复发送。");
        updateControls();
        client.sendText(suffix, result -> handleAction("text", result));
    }

    /**
     * Asks for drag on or off, and the local state changes only once the computer accepts. The
     * button stays disabled while the request is outstanding, and the reply is handled on the UI
     * thread.
     */
    private void setDragging(boolean enabled) {
        if (!client.canControl()) return;
        dragButton.setEnabled(false);
        client.setDragging(enabled, result -> activity.runOnUiThread(() -> {
            dragButton.setEnabled(true);
            if (result.accepted) {
                dragging = enabled;
                dragButton.setText(enabled ? "松开拖拽" : getString(R.string.hosttap_drag));
            } else {
                Toast.makeText(activity, result.error, Toast.LENGTH_SHORT).show();
            }
            updateControls();
        }));
    }

    /**
     * A non-empty field takes priority: it is parsed, remembered, cleared and confirmed with a
     * toast. An empty field falls back to the saved pairing. Any failure, including a parse error,
     * ends in a toast with the exception message or the invalid-link text.
     */
    private void connectFromField() {
        String linkValue = pairingLink.getText().toString().trim();
        try {
            HostTapPairing selectedPairing;
            if (!linkValue.isEmpty()) {
                selectedPairing = HostTapPairing.parse(linkValue);
                preferences.rememberHostTapPairingLink(selectedPairing.link);
                pairingLink.setText("");
                Toast.makeText(activity, R.string.hosttap_saved, Toast.LENGTH_SHORT).show();
            } else {
                selectedPairing = savedPairing();
                if (selectedPairing == null) throw new IllegalArgumentException(
                        getString(R.string.hosttap_invalid_link));
            }
            client.connect(selectedPairing);
            // Refreshes after connect so the selector and list show the newly remembered link.
            loadSavedPairing();
        } catch (Exception error) {
            String message = error.getMessage();
            Toast.makeText(activity, message == null ? getString(R.string.hosttap_invalid_link) : message,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void scanPairingQr() {
        activity.startActivityForResult(new Intent(activity, QrScannerActivity.class),
                REQUEST_QR_SCAN);
    }

    /**
     * Refreshes the label from the saved pairing, with no connected name, and rebuilds the entry
     * list.
     */
    private void loadSavedPairing() {
        HostTapPairing pairing = savedPairing();
        updatePairingSelector(pairing, null);
        renderPairingEntries();
    }

    private void updatePairingSelector(HostTapPairing pairing, String connectedName) {
        // The label is chosen in this order: the connected name, then the saved pairing's name,
        // then its host, then the not-connected text.
        String label = connectedName == null || connectedName.isEmpty()
                ? (pairing == null
                ? getString(R.string.hosttap_not_connected)
                : (pairing.name == null || pairing.name.isEmpty()
                ? pairing.host
                : pairing.name))
                : connectedName;
        // Only a pairing whose platform is "macos" relabels Win and alt as ⌘ and ⌥; other
        // pairings, or no pairing, show Win and alt.
        boolean macLayout = pairing != null && "macos".equals(pairing.platform);
        Button win = modifierButtons.get("win");
        Button alt = modifierButtons.get("alt");
        if (win != null) win.setText(macLayout ? "⌘" : "Win");
        if (alt != null) alt.setText(macLayout ? "⌥" : "alt");
        // The arrow suffix follows pairingExpanded, so the flag has to be updated before this
        // runs, as setPairingExpanded does.
        computerName.setText(label + (pairingExpanded ? "   ▲" : "   ▼"));
        computerName.setContentDescription(label + ". "
                + getString(pairingExpanded
                ? R.string.hosttap_pairing_collapse
                : R.string.hosttap_pairing_expand));
    }

    private void setPairingExpanded(boolean expanded) {
        pairingExpanded = expanded;
        pairingList.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updatePairingSelector(savedPairing(), null);
        // Entries are rebuilt only when the list opens, which also picks up changes made while it
        // was collapsed.
        if (expanded) renderPairingEntries();
    }

    /**
     * Clears the list and adds one row per stored link, skipping links that fail to parse without
     * notice. The active link is drawn as a primary button with a check mark.
     */
    private void renderPairingEntries() {
        pairedEntries.removeAllViews();
        List<String> links = preferences.hostTapPairingLinks();
        String active = preferences.hostTapPairingLink();
        if (links.isEmpty()) {
            pairedEntries.addView(text(R.string.hosttap_pairing_empty, 13, MUTED, false),
                    topMargin(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 4));
            return;
        }
        for (String link : links) {
            HostTapPairing pairing;
            try {
                pairing = HostTapPairing.parse(link);
            } catch (RuntimeException ignored) {
                continue;
            }
            String label = pairing.name == null || pairing.name.isEmpty()
                    ? pairing.host : pairing.name;
            // Compares raw link strings, so the marker appears only when the stored active link
            // equals the list entry exactly.
            boolean current = link.equals(active);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Button select = button(label + (current ? "  ✓" : ""), current);
            select.setSingleLine(true);
            select.setEllipsize(TextUtils.TruncateAt.END);
            Button remove = button("×", false);
            remove.setContentDescription(getString(R.string.hosttap_pairing_remove_device));
            row.addView(select, new LinearLayout.LayoutParams(0, dp(42), 1));
            // The remove button is a fixed 48 dp with zero weight, and the select button takes the
            // rest of the row.
            row.addView(remove, weightedMargin(dp(48), dp(42), 0, 8, 0));
            select.setOnClickListener(view -> selectPairing(link));
            remove.setOnClickListener(view -> removePairing(link));
            pairedEntries.addView(row, topMargin(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(42), 5));
        }
    }

    /**
     * Makes the link active, connects, refreshes the selector and collapses the list; a parse
     * failure shows a toast and leaves the list open.
     */
    private void selectPairing(String linkValue) {
        try {
            HostTapPairing selected = HostTapPairing.parse(linkValue);
            preferences.saveHostTapPairingLink(selected.link);
            client.connect(selected);
            loadSavedPairing();
            setPairingExpanded(false);
        } catch (Exception error) {
            String message = error.getMessage();
            Toast.makeText(activity, message == null ? getString(R.string.hosttap_invalid_link) : message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes a link from the stored list. If it was the active link, the client disconnects, then
     * the first remaining link becomes active and is connected, or the pairing is cleared when
     * none remain. For example, removing the active A from [A, B, C] saves [B, C] and connects to
     * B.
     */
    private void removePairing(String linkValue) {
        String active = preferences.hostTapPairingLink();
        List<String> links = preferences.hostTapPairingLinks();
        links.remove(linkValue);
        try {
            preferences.saveHostTapPairingLinks(links);
            if (linkValue.equals(active)) {
                client.disconnect(getString(R.string.hosttap_pair_removed));
                if (links.isEmpty()) {
                    preferences.clearHostTapPairing();
                } else {
                    preferences.saveHostTapPairingLink(links.get(0));
                    client.connect(HostTapPairing.parse(links.get(0)));
                }
            }
            loadSavedPairing();
            Toast.makeText(activity, R.string.hosttap_pair_removed, Toast.LENGTH_SHORT).show();
        } catch (Exception error) {
            String message = error.getMessage();
            Toast.makeText(activity, message == null ? getString(R.string.hosttap_invalid_link) : message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the active pairing or null. As a side effect, an active link that no longer parses
     * is cleared from preferences, so later calls return null without parsing again.
     */
    private HostTapPairing savedPairing() {
        String value = preferences.hostTapPairingLink();
        if (value.isEmpty()) return null;
        try {
            return HostTapPairing.parse(value);
        } catch (RuntimeException ignored) {
            preferences.clearHostTapPairing();
            return null;
        }
    }

    /**
     * Puts the first clipboard item, coerced to text, into the field without connecting. A missing
     * clipboard service, no clip, no items or null text all show the empty-clipboard toast.
     */
    private void pasteLink() {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).coerceToText(activity) == null) {
            Toast.makeText(activity, R.string.hosttap_clipboard_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        pairingLink.setText(clip.getItemAt(0).coerceToText(activity).toString());
    }

    private void showGestureGuide() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hosttap_guide)
                .setMessage(R.string.hosttap_guide_message)
                .setPositiveButton(R.string.hosttap_done, null)
                .show();
    }

    /**
     * Index 0 is arrow keys and index 1 is joystick; the checked item shows the current mode, and
     * picking one applies it and closes the dialog.
     */
    private void showControllerSettings() {
        CharSequence[] items = new CharSequence[] {
                getString(R.string.hosttap_keyboard_arrows),
                getString(R.string.hosttap_mouse_joystick)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.hosttap_controls_title)
                .setSingleChoiceItems(items, joystickMode ? 1 : 0, (dialog, choice) -> {
                    setJoystickMode(choice == 1);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.hosttap_done, null)
                .show();
    }

    /**
     * Adds a latching toggle button, with no left margin for the first button in a row. The
     * description is ctrl or win by key, and alt for any other key.
     */
    private void addModifier(LinearLayout parent, String label, String key) {
        Button button = button(label, false);
        button.setTextSize(13);
        button.setContentDescription(getString("ctrl".equals(key)
                ? R.string.hosttap_modifier_ctrl
                : ("win".equals(key)
                ? R.string.hosttap_modifier_win
                : R.string.hosttap_modifier_alt)));
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(5);
        parent.addView(button, params);
        modifierButtons.put(key, button);
        inputControls.add(button);
        button.setOnClickListener(view -> {
            if (activeModifiers.contains(key)) {
                activeModifiers.remove(key);
            } else {
                activeModifiers.add(key);
            }
            updateModifierButtons();
        });
    }

    /**
     * Active modifiers are drawn in mint with dark text, and idle ones as normal panel buttons.
     */
    private void updateModifierButtons() {
        for (Map.Entry<String, Button> entry : modifierButtons.entrySet()) {
            boolean active = activeModifiers.contains(entry.getKey());
            Button button = entry.getValue();
            button.setSelected(active);
            button.setTextColor(active ? PAGE : INK);
            button.setBackground(background(active ? MINT : PANEL_HIGHLIGHT, 14));
        }
    }

    /**
     * Modifiers apply to one key only. For example, latching ctrl and pressing Tab sends "tab"
     * with {ctrl}, and ctrl is then unlatched.
     */
    private void sendRemoteKey(String key) {
        client.key(key, activeModifiers);
        if (!activeModifiers.isEmpty()) {
            activeModifiers.clear();
            updateModifierButtons();
        }
    }

    /**
     * Resend is visible whenever a send is uncertain or a prefix is pending, but usable only with
     * control, a draft of 1 to 16,000 units, and no send in flight.
     */
    private void updateControls() {
        boolean enabled = client.canControl();
        String value = draft == null ? "" : draft.getText().toString();
        boolean hasDraft = !value.isEmpty() && value.length() <= 16_000;
        resendButton.setVisibility(uncertain || lastSentDraft != null
                ? View.VISIBLE : View.GONE);
        resendButton.setEnabled(enabled && hasDraft && !sending);
        dragButton.setEnabled(enabled);
        for (View button : inputControls) button.setEnabled(enabled);
        // The protected-focus note is written only into an empty status line, so it never replaces
        // a delivery message.
        if (deliveryStatus.getText().length() == 0 && client.isProtectedFocus()) {
            deliveryStatus.setText(R.string.hosttap_protected_focus);
        }
    }

    private void setJoystickMode(boolean enabled) {
        // Does nothing when the mode is unchanged; leaving joystick mode stops any running motion.
        if (joystickMode == enabled) return;
        joystickMode = enabled;
        if (!enabled) stopJoystick();
        updateArrowButtons();
    }

    private void updateArrowButtons() {
        for (Button button : arrowButtons) {
            button.setBackground(background(joystickMode ? 0xFF20332B : PANEL_HIGHLIGHT, 12));
        }
    }

    private void startJoystick(String direction) {
        if (!joystickMode || !client.canControl()) return;
        // add returns true only for a new direction, so the start time resets only when the first
        // direction goes down; a second arrow joining keeps the current ramp.
        boolean wasIdle = heldDirections.add(direction) && heldDirections.size() == 1;
        if (wasIdle) joystickStartedAt = SystemClock.uptimeMillis();
        // Removing before posting keeps a single tick chain and makes the first move happen at
        // once.
        joystickHandler.removeCallbacks(joystickTick);
        joystickHandler.post(joystickTick);
    }

    /**
     * Releasing one arrow keeps the others moving, and the chain stops only when none are held;
     * the ramp start time is left unchanged.
     */
    private void stopJoystickDirection(String direction) {
        heldDirections.remove(direction);
        if (heldDirections.isEmpty()) joystickHandler.removeCallbacks(joystickTick);
    }

    /**
     * Clears the held directions and the pending tick but leaves joystickPointers as is, so the
     * arrow's eventual UP is still consumed.
     */
    private void stopJoystick() {
        joystickHandler.removeCallbacks(joystickTick);
        heldDirections.clear();
    }

    /**
     * Shows the composer and focuses the draft, then waits one post so the card is laid out before
     * scrolling to the bottom and asking the IME to show. The posted step is skipped if the draft
     * has detached meanwhile.
     */
    private void toggleSystemKeyboard() {
        if (keyboardVisible) {
            hideSystemKeyboard();
            return;
        }
        textCard.setVisibility(View.VISIBLE);
        draft.requestFocus();
        draft.post(() -> {
            if (!draft.isAttachedToWindow()) return;
            fullScroll(View.FOCUS_DOWN);
            InputMethodManager keyboard =
                    activity.getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.showSoftInput(draft, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    private void closeComposer() {
        if (keyboardVisible) hideSystemKeyboard();
        // Sets keyboardVisible to false right away so the button styling updates before the layout
        // listener reports the keyboard closed.
        keyboardVisible = false;
        draft.clearFocus();
        textCard.setVisibility(View.GONE);
        updateKeyboardButton();
    }

    private void hideSystemKeyboard() {
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // Needs a window token, so it does nothing while the draft is not attached.
        if (keyboard != null && draft.getWindowToken() != null) {
            keyboard.hideSoftInputFromWindow(draft.getWindowToken(), 0);
        }
    }

    /**
     * On Android 11 and later it asks the root insets whether the IME is visible. On older
     * versions, or before insets exist, the keyboard counts as shown when more than 160 dp of the
     * window bottom is covered. For example, at density 3 a 1400 px gap is more than 480 px, so
     * the keyboard counts as visible.
     */
    private void syncKeyboardVisibility() {
        View contentView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = contentView.getRootWindowInsets();
            if (insets != null) {
                setKeyboardVisible(insets.isVisible(WindowInsets.Type.ime()));
                return;
            }
        }
        Rect visibleBounds = new Rect();
        contentView.getWindowVisibleDisplayFrame(visibleBounds);
        int obscuredHeight = contentView.getRootView().getHeight() - visibleBounds.bottom;
        setKeyboardVisible(obscuredHeight > dp(160));
    }

    private void setKeyboardVisible(boolean visible) {
        // Reacts only to changes. The keyboard closing, for whatever reason, also closes the
        // composer card.
        if (keyboardVisible == visible) return;
        keyboardVisible = visible;
        if (visible) {
            updateKeyboardButton();
        } else {
            closeComposer();
        }
    }

    private void updateKeyboardButton() {
        if (keyboardButton == null) return;
        // The description switches between open and close keyboard, and the selected styling
        // follows keyboardVisible.
        keyboardButton.setContentDescription(getString(
                keyboardVisible ? R.string.hosttap_close_keyboard : R.string.hosttap_open_keyboard));
        keyboardButton.setSelected(keyboardVisible);
        keyboardButton.setTextColor(keyboardVisible ? PAGE : INK);
        keyboardButton.setBackground(background(
                keyboardVisible ? MINT : PANEL_HIGHLIGHT, 12));
    }

    /**
     * Each key goes into inputControls. Arrow keys also join arrowButtons and get a touch
     * listener: in joystick mode a press starts continuous motion until UP or CANCEL and consumes
     * the events, so no click fires. Outside joystick mode the listener returns false, and the
     * click sends the key.
     */
    private void addKey(LinearLayout parent, String label, String key) {
        Button button = button(label, false);
        button.setTextSize(13);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, dp(40), 1);
        if (parent.getChildCount() > 0) params.leftMargin = dp(5);
        parent.addView(button, params);
        inputControls.add(button);
        boolean isArrow = "left".equals(key) || "right".equals(key)
                || "up".equals(key) || "down".equals(key);
        if (isArrow) {
            arrowButtons.add(button);
            button.setOnTouchListener((view, event) -> {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN && joystickMode) {
                    joystickPointers.add(key);
                    startJoystick(key);
                    return true;
                }
                // Consumes each later event of a press that began in joystick mode, even if the
                // mode was switched off during the press.
                if (joystickPointers.contains(key)) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        joystickPointers.remove(key);
                        stopJoystickDirection(key);
                    }
                    return true;
                }
                return false;
            });
        }
        // In joystick mode the click path is ignored, so an arrow never sends both a key and
        // motion.
        button.setOnClickListener(view -> {
            if (!joystickMode) sendRemoteKey(key);
        });
    }

    /**
     * A vertical rounded panel with a 1 dp border; callers add the children and may override
     * padding or background.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable border = background(PANEL, 20);
        border.setStroke(dp(1), 0xFF242D35);
        card.setBackground(border);
        return card;
    }

    private EditText field(int hint, int type) {
        return styleField(new EditText(activity), hint, type);
    }

    private EditText draftField(int hint, int type) {
        return styleField(new SendActionEditText(activity), hint, type);
    }

    /**
     * Shared look for both input fields. The input type is applied here, so callers pass the full
     * flag set.
     */
    private EditText styleField(EditText input, int hint, int type) {
        input.setTextSize(15);
        input.setTextColor(INK);
        input.setHintTextColor(0xFF7F8A93);
        input.setHint(hint);
        input.setInputType(type);
        input.setBackground(background(PANEL_HIGHLIGHT, 14));
        return input;
    }

    private Button button(int text, boolean primary) {
        return button(getString(text), primary);
    }

    /**
     * Primary buttons are mint with dark text, and the others use the highlight panel colour. A
     * minimum width of 0 and small padding let weighted rows share space evenly.
     */
    private Button button(String text, boolean primary) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setMinHeight(dp(40));
        button.setMinWidth(0);
        button.setPadding(dp(7), 0, dp(7), 0);
        button.setTextColor(primary ? PAGE : INK);
        button.setBackground(background(primary ? MINT : PANEL_HIGHLIGHT, 14));
        return button;
    }

    private TextView text(int text, int sp, int color, boolean bold) {
        return text(getString(text), sp, color, bold);
    }

    private TextView text(CharSequence value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable background(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Width and height are passed through as pixels or as MATCH_PARENT/WRAP_CONTENT; only the top
     * margin is given in dp.
     */
    private LinearLayout.LayoutParams topMargin(int width, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Same convention as topMargin: the size arguments are raw, and both margins are in dp.
     */
    private LinearLayout.LayoutParams weightedMargin(int width, int height, float weight,
            int leftDp, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, weight);
        params.leftMargin = dp(leftDp);
        params.topMargin = dp(topDp);
        return params;
    }

    /**
     * Rounds to the nearest pixel; for example, at density 2.625, dp(3) is 7.875, which rounds to
     * 8.
     */
    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private String getString(int res) {
        return activity.getString(res);
    }

    /**
     * Used only by draftField for the composer; the flag is cleared only when an input connection
     * was actually created.
     */
    private static final class SendActionEditText extends EditText {
        SendActionEditText(Context context) {
            super(context);
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            InputConnection connection = super.onCreateInputConnection(outAttrs);
            if (connection != null) {
                // Multi-line input sets this flag; clear it so the IME still offers the send action.
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
            return connection;
        }
    }

    /**
     * State machine for the touch pad. One finger moves the cursor once it has travelled past the
     * touch slop, and a tap that never moved is a left click. Two fingers scroll the computer by
     * the change in their average Y and may end in a fling, while three or more scroll this
     * ScrollView. Parent interception is turned off for the whole gesture so the ScrollView cannot
     * take it over.
     */
    private final class TouchPadGestures implements View.OnTouchListener {
        /**
         * Slop and fling limits are pixel values from ViewConfiguration, scaled for the device.
         */
        private final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        private final int minimumFlingVelocity =
                ViewConfiguration.get(activity).getScaledMinimumFlingVelocity();
        private final int maximumFlingVelocity =
                ViewConfiguration.get(activity).getScaledMaximumFlingVelocity();
        /**
         * Decay rate per second: the velocity is multiplied by e^(-5t), so it falls to about 61%
         * after 0.1 s.
         */
        private static final double FLING_FRICTION = 5.0;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean moved;
        private boolean scrolling;
        /**
         * Set once three fingers touch and kept until UP or CANCEL, so dropping back to fewer
         * fingers does not turn into remote scrolling.
         */
        private boolean pageScrolling;
        /**
         * Remote scroll speed in pixels per second, positive when the fingers move up.
         */
        private float scrollVelocity;
        private long lastScrollSampleAt;
        private float lastScrollSampleY;
        private long lastFlingAt;
        private final Runnable fling = new Runnable() {
            @Override
            public void run() {
                // Stops when control is lost or the speed has dropped below the platform minimum.
                if (!client.canControl()
                        || Math.abs(scrollVelocity) < minimumFlingVelocity) {
                    stopFling();
                    return;
                }
                long now = SystemClock.uptimeMillis();
                // Each frame scrolls by velocity times elapsed time, with the elapsed time clamped
                // to 0..50 ms so a late frame cannot jump far, and then decays the velocity. For
                // example, 2000 px/s over 16 ms scrolls 32 px and leaves about 1846 px/s.
                float seconds = Math.min(
                        0.05f,
                        Math.max(0f, (now - lastFlingAt) / 1000f));
                // A zero interval only updates the timestamp.
                if (seconds > 0f) {
                    client.scroll(scrollVelocity * seconds);
                    scrollVelocity *= (float) Math.exp(-FLING_FRICTION * seconds);
                }
                lastFlingAt = now;
                if (Math.abs(scrollVelocity) >= minimumFlingVelocity) {
                    postOnAnimation(this);
                } else {
                    stopFling();
                }
            }
        };

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Without control the pad returns false so touches fall through, but an ending gesture
            // still stops any fling and releases the parent.
            if (!client.canControl()) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    stopFling();
                    releaseParentIntercept(view);
                }
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any fling and resets the gesture flags.
                    stopFling();
                    if (view.getParent() != null) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    lastX = downX = event.getX();
                    lastY = downY = event.getY();
                    moved = false;
                    scrolling = false;
                    pageScrolling = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // With three or more fingers this view scrolls by the change in their average
                    // Y; the sign is flipped so the content follows the fingers.
                    if (pageScrolling && event.getPointerCount() >= 3) {
                        float pageY = averageY(event, event.getPointerCount());
                        smoothScrollBy(0, Math.round(lastY - pageY));
                        lastY = pageY;
                    } else if (pageScrolling) {
                        moved = true;
                    } else if (event.getPointerCount() >= 2) {
                        scrolling = true;
                        moved = true;
                        float averageY = averageY(event, 2);
                        client.scroll(lastY - averageY);
                        sampleScrollVelocity(averageY, event.getEventTime());
                        lastY = averageY;
                    } else if (!scrolling) {
                        float x = event.getX();
                        float y = event.getY();
                        float deltaX = x - lastX;
                        float deltaY = y - lastY;
                        if (Math.abs(x - downX) + Math.abs(y - downY) > touchSlop) {
                            moved = true;
                        }
                        if (moved) client.move(deltaX, deltaY);
                        lastX = x;
                        lastY = y;
                    }
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A third finger switches to page scrolling and cancels any fling; a second
                    // finger starts remote scrolling with a fresh velocity sample.
                    if (event.getPointerCount() >= 3) {
                        pageScrolling = true;
                        scrolling = false;
                        moved = true;
                        lastY = averageY(event, event.getPointerCount());
                        stopFling();
                    } else if (event.getPointerCount() >= 2) {
                        scrolling = true;
                        moved = true;
                        lastY = averageY(event, 2);
                        lastScrollSampleY = lastY;
                        lastScrollSampleAt = event.getEventTime();
                        scrollVelocity = 0f;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    // Only a single tap that never moved clicks. A two-finger scroll may hand over
                    // to a fling, but a page scroll never does.
                    if (!moved && !scrolling && !pageScrolling) {
                        client.click("left");
                    }
                    if (scrolling && !pageScrolling) {
                        startFling(event.getEventTime());
                    }
                    releaseParentIntercept(view);
                    moved = false;
                    scrolling = false;
                    pageScrolling = false;
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    stopFling();
                    releaseParentIntercept(view);
                    moved = false;
                    scrolling = false;
                    pageScrolling = false;
                    return true;
                // Other actions, such as one finger lifting while others stay down, change no
                // state.
                default:
                    return true;
            }
        }

        /**
         * Turns the latest step into pixels per second, clamps it to the platform maximum, and
         * blends it 35/65 with the previous value. For example, 12 px up in 8 ms is 1500 px/s, and
         * with a previous 1000 px/s the result is 1325. A gap over 100 ms, or of zero ms, resets
         * the speed to 0.
         */
        private void sampleScrollVelocity(float averageY, long eventTime) {
            long elapsed = eventTime - lastScrollSampleAt;
            if (elapsed > 0L && elapsed <= 100L) {
                float sample = (lastScrollSampleY - averageY) * 1000f / elapsed;
                sample = Math.max(-maximumFlingVelocity,
                        Math.min(maximumFlingVelocity, sample));
                scrollVelocity = scrollVelocity * 0.35f + sample * 0.65f;
            } else {
                scrollVelocity = 0f;
            }
            lastScrollSampleY = averageY;
            lastScrollSampleAt = eventTime;
        }

        /**
         * Discounts the velocity by how long the fingers rested before lifting. Over 100 ms means
         * no fling; otherwise it decays as in the fling itself, so 50 ms keeps about 78%. A result
         * below the minimum speed does not start a fling.
         */
        private void startFling(long eventTime) {
            long idleMillis = eventTime - lastScrollSampleAt;
            if (idleMillis > 100L) {
                scrollVelocity = 0f;
            } else if (idleMillis > 0L) {
                scrollVelocity *= (float) Math.exp(-FLING_FRICTION * idleMillis / 1000.0);
            }
            if (Math.abs(scrollVelocity) < minimumFlingVelocity) {
                stopFling();
                return;
            }
            lastFlingAt = SystemClock.uptimeMillis();
            postOnAnimation(fling);
        }

        /**
         * Resetting the velocity and lastFlingAt keeps a later startFling from reusing stale
         * values.
         */
        private void stopFling() {
            removeCallbacks(fling);
            scrollVelocity = 0f;
            lastFlingAt = 0L;
        }

        private void releaseParentIntercept(View view) {
            if (view.getParent() != null) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        /**
         * Called from onHidden: stops the fling and turns interception back on for this view's
         * parent.
         */
        void cancel() {
            stopFling();
            releaseParentIntercept(HostTapRemoteView.this);
        }

        /**
         * Averages the first min(pointerCount, maximumPointers) pointers; the max(1, …) avoids
         * dividing by zero when there are no pointers.
         */
        private float averageY(MotionEvent event, int maximumPointers) {
            float value = 0f;
            int count = Math.min(event.getPointerCount(), maximumPointers);
            for (int index = 0; index < count; index++) value += event.getY(index);
            return value / Math.max(1, count);
        }
    }
}
