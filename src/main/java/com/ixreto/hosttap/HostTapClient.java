/*
 * Runs a remote-input session with a paired computer over a WebSocket whose TLS trust rests on one
 * pinned certificate digest. Text, clicks, keys, drags, pointer moves, scrolls and pings become
 * JSON frames, each with a random id that the host's "ack" answers. connect builds a fresh OkHttp
 * client and waits for a version-1 "hello" before marking the session connected and starting a
 * ping loop. Socket callbacks are reposted to the main Handler. A generation counter, bumped by
 * every connect and disconnect, makes callbacks from an older socket do nothing. Protocol errors,
 * oversized frames, failed pings and unanswered commands all end in failConnection, which
 * completes every outstanding command and publishes the new state to the Listener.
 */
package com.ixreto.hosttap;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostTapClient {
  /**
   * Compared against String.length(), which counts UTF-16 code units, so a surrogate-pair emoji
   * uses two of them.
   */
  private static final int MAX_TEXT_UNITS = 16_000;
  /**
   * An unacknowledged command older than this fails the whole connection, not just that command.
   */
  private static final long COMMAND_TIMEOUT_MS = 8_000L;
  /**
   * Queued pointer motion older than this many milliseconds is discarded, so a pause in touching
   * does not release a burst of old motion.
   */
  private static final long MOVE_STALE_MS = 120L;

  /**
   * Receives the full set of session flags on every publish, not only the one that changed.
   */
  interface Listener {
    void onState(String message, boolean connecting, boolean connected, boolean canControl,
                 boolean protectedFocus, String computerName);
  }

  interface Completion { void onResult(Result result); }

  /**
   * accepted is true only for an ack with ok set; uncertain marks a text command that may already
   * have been typed even though it was not confirmed.
   */
  static final class Result {
    final boolean accepted;
    final boolean uncertain;
    final String error;

    Result(boolean accepted, boolean uncertain, String error) {
      this.accepted = accepted;
      this.uncertain = uncertain;
      this.error = error;
    }
  }

  /**
   * Pins the leaf certificate instead of validating a chain: the SHA-256 of chain[0]'s encoding,
   * as lowercase hex, must equal the pin, and that certificate must be inside its validity dates;
   * issuers and other chain entries are never examined.
   */
  private static final class PinTrustManager extends X509ExtendedTrustManager {
    private final String expected;

    PinTrustManager(String expected) {
      // Lowercased because hex() emits lowercase digits, so an uppercase pin can still match.
      this.expected = expected.toLowerCase(Locale.ROOT);
    }

    private void verify(X509Certificate[] chain) throws CertificateException {
      if (chain == null || chain.length == 0 || chain[0] == null) {
        throw new CertificateException("missing peer certificate");
      }
      try {
        String actual = hex(MessageDigest
          .getInstance("SHA-256").digest(chain[0].getEncoded()));
        if (!expected.equals(actual)) {
          throw new CertificateException("certificate pin mismatch");
        }
        chain[0].checkValidity();
      } catch (CertificateException error) {
        throw error;
      } catch (Exception error) {
        throw new CertificateException("cannot verify peer certificate", error);
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException { verify(chain); }
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
        throws CertificateException { verify(chain); }
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException { verify(chain); }
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException { throw new CertificateException("client certificates are not accepted"); }
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
        throws CertificateException { throw new CertificateException("client certificates are not accepted"); }
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
        throws CertificateException { throw new CertificateException("client certificates are not accepted"); }
    @Override
    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }

    private static String hex(byte[] bytes) {
      StringBuilder out = new StringBuilder(bytes.length * 2);
      // b & 0xff maps the signed byte into 0..255, so -1 prints as "ff"; each byte gives exactly
      // two characters, 64 for a SHA-256 digest.
      for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
      return out.toString();
    }
  }

  /**
   * Outstanding command stored under its frame id. type decides ack handling (ping acks refresh
   * state, failed text may be uncertain), and timeout is the runnable to cancel when the ack
   * arrives.
   */
  private static final class Pending {
    final String type;
    final Completion completion;
    Runnable timeout;

    Pending(String type, Completion completion) {
      this.type = type;
      this.completion = completion;
    }
  }

  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by frame id; sendAction caps it at 32 entries.
   */
  private final Map<String, Pending> pending = new HashMap<>();

  private OkHttpClient http;
  private WebSocket socket;
  private HostTapPairing pairing;
  /**
   * Bumped by connect and disconnect; each socket callback captures the value at connect time and
   * does nothing once it differs.
   */
  private int generation;
  private boolean connecting;
  private boolean connected;
  private boolean canControl;
  private boolean protectedFocus;
  /**
   * Set when the hello carries textFocus; it shortens the ping interval to 750 ms so the
   * protected-field flag stays fresh.
   */
  private boolean reportsTextFocus;
  private String computerName = "";
  private Runnable keepAlive;

  /**
   * Deltas accumulate here between flushes; the busy flags mean a move or scroll frame awaits its
   * ack, so at most one of each is in flight.
   */
  private double queuedDX;
  private double queuedDY;
  private double queuedScroll;
  private boolean moveBusy;
  private boolean moveScheduled;
  private boolean scrollBusy;
  private boolean scrollScheduled;
  private long lastMoveAt;
  /**
   * Kept as fields so removeCallbacks in disconnect matches the same Runnable instances that were
   * posted.
   */
  private final Runnable flushMove = this::flushMove;
  private final Runnable flushScroll = this::flushScroll;

  HostTapClient(Listener listener) { this.listener = listener; }

  void connect(HostTapPairing target) {
    // Tears down any previous socket and completes its pending commands silently before the new
    // target's state is set.
    disconnect("", false);
    pairing = target;
    int current = ++generation;
    connecting = true;
    connected = false;
    canControl = false;
    protectedFocus = false;
    reportsTextFocus = false;
    // Without a name, the host from the pairing is shown until the hello supplies one.
    computerName = target.name == null ? target.host : target.name;
    publish("正在验证电脑证书和配对凭据…");

    try {
      PinTrustManager trustManager = new PinTrustManager(target.fingerprint);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] { trustManager }, null);
      // The same trust manager goes to the SSLContext and the builder. With redirects off, a
      // redirect response fails the upgrade instead of being followed. Read timeout 0 disables it;
      // liveness comes from 15-second pings and the keep-alive loop.
      http = new OkHttpClient.Builder()
        .sslSocketFactory(ssl.getSocketFactory(), trustManager)
        .followRedirects(false)
        .followSslRedirects(false)
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build();
      Request request = new Request.Builder()
        .url(target.endpoint())
        .header("Authorization", "Bearer " + target.token)
        .build();
      socket = http.newWebSocket(request, new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
          // A socket that opens after a newer connect or a disconnect is cancelled on the spot.
          if (current != generation) { webSocket.cancel(); return; }
          main.post(() -> { if (current == generation) publish("已建立加密连接，正在读取电脑状态…"); });
          // An open socket is not enough: the host must send a valid
          // hello before the deadline, otherwise the attempt fails.
          main.postDelayed(() -> {
            // A valid hello clears connecting, so after success this timer finds nothing to do.
            if (current == generation && connecting) {
              failConnection("电脑没有返回有效状态，请更新电脑端接收器。");
            }
          }, 10_000L);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
          // Checked here and again on the main thread, because a disconnect can bump generation
          // between the two.
          if (current != generation) return;
          main.post(() -> receive(text, current));
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
          if (current != generation) return;
          // Binary frames over 64 KiB fail the connection; smaller ones are decoded as UTF-8 and
          // handled like text frames.
          if (bytes.size() > 65_536) {
            main.post(() -> { if (current == generation) failConnection("电脑返回的数据过大，已断开连接。"); });
            return;
          }
          onMessage(webSocket, bytes.utf8());
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
          if (current != generation) return;
          // connectionError turns the HTTP status or TLS failure into the message shown.
          main.post(() -> { if (current == generation) failConnection(connectionError(error, response)); });
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
          if (current != generation) return;
          // Any close started by the host, even a normal one, is reported as a failure.
          main.post(() -> { if (current == generation) failConnection("电脑连接已关闭。"); });
        }
      });
    } catch (Exception error) {
      // Covers errors building the TLS context or the request, such as a malformed endpoint URL;
      // connecting is already true, so failConnection does not return early.
      failConnection("无法建立安全连接，请检查配对链接和电脑端证书。");
    }
  }

  void disconnect(String message) { disconnect(message, true); }

  private void disconnect(String message, boolean notify) {
    // Bumping generation first makes callbacks already queued from the old socket return without
    // acting.
    generation++;
    connecting = false;
    connected = false;
    canControl = false;
    protectedFocus = false;
    reportsTextFocus = false;
    if (keepAlive != null) main.removeCallbacks(keepAlive);
    keepAlive = null;
    main.removeCallbacks(flushMove);
    main.removeCallbacks(flushScroll);
    scrollScheduled = false;
    moveScheduled = false;
    queuedScroll = 0;
    queuedDX = 0;
    queuedDY = 0;
    scrollBusy = false;
    moveBusy = false;
    WebSocket old = socket;
    socket = null;
    OkHttpClient oldHttp = http;
    http = null;
    // Iterates a copy, so completions that touch pending cannot break the loop; connected is
    // already false, so any sendAction they make fails at once. Text results are marked uncertain.
    for (Pending item : new ArrayList<>(pending.values())) {
      main.removeCallbacks(item.timeout);
      item.completion.onResult(new Result(false, item.type.equals("text"),
        "连接中断，发送结果未确认"));
    }
    pending.clear();
    // A socket that takes the close still sends the frames queued before it, such as a drag
    // release; only one that refuses the close is cut off.
    if ((old == null || !old.close(1000, "closed")) && oldHttp != null) oldHttp.dispatcher().cancelAll();
    // An empty message is replaced by the default "not connected" text.
    if (notify) publish(message.isEmpty() ? "未连接电脑" : message);
  }

  boolean isConnected() { return connected; }
  boolean isConnecting() { return connecting; }
  boolean canControl() { return connected && canControl; }
  boolean isProtectedFocus() { return protectedFocus; }

  void sendText(String value, Completion completion) {
    if (!canControl()) {
      completion.onResult(new Result(false, false, "电脑当前无法接收输入"));
      return;
    }
    if (value == null || value.isEmpty()) {
      completion.onResult(new Result(false, false, "先输入要发送的文字"));
      return;
    }
    if (value.length() > MAX_TEXT_UNITS) {
      completion.onResult(new Result(false, false, "文字超过 16,000 个 UTF-16 单元，请分段发送"));
      return;
    }
    if (protectedFocus) {
      completion.onResult(new Result(false, false, "电脑当前是安全输入框，已阻止发送"));
      return;
    }
    JSONObject fields = new JSONObject();
    try { fields.put("text", value); }
    catch (Exception error) {
      completion.onResult(new Result(false, false, "文字无法编码"));
      return;
    }
    sendAction("text", fields, completion);
  }

  /**
   * click and key discard their results.
   */
  void click(String button) {
    sendAction("click", object("button", button), result -> { });
  }

  void key(String key) { key(key, Collections.emptySet()); }

  void key(String key, Set<String> modifiers) {
    JSONArray encoded = new JSONArray();
    // A null modifier set sends an empty array.
    if (modifiers != null) for (String modifier : modifiers) encoded.put(modifier);
    sendAction("key", object("key", key, "modifiers", encoded), result -> { });
  }

  /**
   * Presses or releases the left button; the completion lets the caller learn whether a drag press
   * or release was acknowledged.
   */
  void setDragging(boolean down, Completion completion) {
    sendAction("button", object("button", "left", "down", down), completion);
  }

  /**
   * Applies a gain of 1.4 and clamps the running total to ±500: dx 10 adds 14. If more than 120 ms
   * passed since the previous move, the old total is dropped first. The flush follows 30 ms later.
   */
  void move(double dx, double dy) {
    if (!canControl() || !Double.isFinite(dx) || !Double.isFinite(dy)) return;
    long now = SystemClock.uptimeMillis();
    if (now - lastMoveAt > MOVE_STALE_MS) { queuedDX = 0; queuedDY = 0; }
    queuedDX = bound(queuedDX + dx * 1.4, -500, 500);
    queuedDY = bound(queuedDY + dy * 1.4, -500, 500);
    lastMoveAt = now;
    scheduleMove(30);
  }

  private void scheduleMove(long delay) {
    // Unlike scheduleScroll this ignores moveBusy; flushMove returns while busy, and the ack
    // callback schedules the next flush.
    if (moveScheduled) return;
    moveScheduled = true;
    main.postDelayed(flushMove, delay);
  }

  private void flushMove() {
    moveScheduled = false;
    if (!canControl()) { queuedDX = 0; queuedDY = 0; return; }
    long now = SystemClock.uptimeMillis();
    // The flush also drops motion when the last input is older than 120 ms, so an ack arriving
    // late and rescheduling after a touch ends sends nothing.
    if (now - lastMoveAt > MOVE_STALE_MS) { queuedDX = 0; queuedDY = 0; return; }
    // A total below 0.01 stays queued and is not sent.
    if (moveBusy || Math.abs(queuedDX) + Math.abs(queuedDY) < 0.01) return;
    double dx = queuedDX;
    double dy = queuedDY;
    queuedDX = 0;
    queuedDY = 0;
    moveBusy = true;
    // Runs for failures too, including completions from disconnect, so moveBusy is always cleared.
    sendAction("move", object("dx", dx, "dy", dy), result -> {
      moveBusy = false;
      if (Math.abs(queuedDX) + Math.abs(queuedDY) > 0.01) scheduleMove(20);
    });
  }

  /**
   * Gain 8, clamped to ±1,200: dy 3 adds 24. Scroll has no staleness check.
   */
  void scroll(double dy) {
    if (!canControl() || !Double.isFinite(dy)) return;
    queuedScroll = bound(queuedScroll + dy * 8, -1_200, 1_200);
    scheduleScroll(35);
  }

  private void scheduleScroll(long delay) {
    // While a scroll awaits its ack no timer is set; the ack callback reschedules at 20 ms if more
    // accumulated.
    if (scrollBusy || scrollScheduled) return;
    scrollScheduled = true;
    main.postDelayed(flushScroll, delay);
  }

  private void flushScroll() {
    scrollScheduled = false;
    if (!canControl()) { queuedScroll = 0; return; }
    if (scrollBusy || Math.abs(queuedScroll) < 0.01) return;
    double dy = queuedScroll;
    queuedScroll = 0;
    scrollBusy = true;
    sendAction("scroll", object("dx", 0, "dy", dy), result -> {
      scrollBusy = false;
      if (Math.abs(queuedScroll) > 0.01) scheduleScroll(20);
    });
  }

  /**
   * Runs on the main thread; raw has at most 65,536 UTF-8 bytes or the connection ends.
   */
  private void receive(String raw, int current) {
    if (current != generation) return;
    if (raw.getBytes(StandardCharsets.UTF_8).length > 65_536) {
      failConnection("电脑返回的数据无效，已断开连接。");
      return;
    }
    try {
      JSONObject message = new JSONObject(raw);
      String type = message.optString("type", "");
      if ("hello".equals(type)) {
        // Only a protocol-v1 hello during the connecting phase is accepted.
        if (!connecting || !(message.opt("version") instanceof Number)
            || message.optInt("version", -1) != 1
            || !(message.opt("name") instanceof String)
            || !(message.opt("inputAvailable") instanceof Boolean)) {
          failConnection("电脑端协议不兼容，请更新接收器。");
          return;
        }
        String name = message.optString("name", "");
        // The name limit is 256 UTF-8 bytes, not characters.
        if (name.getBytes(StandardCharsets.UTF_8).length > 256) {
          failConnection("电脑名称无效。");
          return;
        }
        String status = message.optString("inputStatus", "");
        // A missing inputStatus counts as ready; dry-run never allows input.
        boolean dryRun = message.optBoolean("dryRun", false);
        // Example: inputAvailable true, no dryRun, inputStatus "accessibility_required" gives
        // false, and statusMessage supplies the text shown.
        canControl = message.optBoolean("inputAvailable", false) && !dryRun
          && (status.isEmpty() || "ready".equals(status));
        // An empty name falls back to the pairing's host, or a generic word without a pairing.
        computerName = name.isEmpty()
          ? (pairing == null ? "电脑" : pairing.host) : name;
        JSONObject focus = message.optJSONObject("textFocus");
        reportsTextFocus = focus != null;
        protectedFocus = focus != null
          && "protected".equals(focus.optString("state"));
        // Clearing connecting also disarms the 10-second hello deadline, and any later hello fails
        // the protocol check.
        connecting = false;
        connected = true;
        publish(canControl ? "已连接 · 请先在电脑上点选输入框"
          : dryRun ? "已连接 · 电脑处于演示模式"
          : statusMessage(status));
        startKeepAlive();
      } else if ("ack".equals(type)) {
        String id = message.optString("id", "");
        // Unknown ids and repeated acks find no entry and are ignored.
        Pending item = pending.remove(id);
        if (item == null) return;
        main.removeCallbacks(item.timeout);
        boolean ok = message.optBoolean("ok", false);
        String error = message.optString("error", "操作未完成");
        if ("ping".equals(item.type)) {
          // canControl is refreshed only when the ack carries inputAvailable, and protectedFocus
          // only when it carries textFocus; otherwise the last values stay.
          if (message.has("inputAvailable"))
            canControl = message.optBoolean("inputAvailable", false)
              && !message.optBoolean("dryRun", false)
              && ((message.optString("inputStatus", "").isEmpty()
                || "ready".equals(message.optString("inputStatus", ""))));
          JSONObject focus = message.optJSONObject("textFocus");
          if (focus != null) protectedFocus = "protected".equals(
            focus.optString("state"));
          // Published on every ping ack, ok or not; a missing inputStatus reads as
          // desktop_unavailable. A failed ping ends the session in its own completion.
          publish(canControl ? "已连接 · 请先在电脑上点选输入框" : statusMessage(
            message.optString("inputStatus", "desktop_unavailable")));
        }
        // Only failed text can be uncertain, and only when the error code is not a known
        // rejection: "timeout" gives uncertain, "too_large: ..." does not.
        boolean uncertain = !ok && "text".equals(item.type)
          && !definitelyRejected(error);
        // The user sees a known code or a generic phrase, never free text from the host.
        item.completion.onResult(new Result(ok, uncertain, safeError(error)));
      } else {
        // Any message type other than hello or ack ends the connection.
        failConnection("电脑端协议不兼容，请更新接收器。");
      }
    } catch (Exception error) {
      failConnection("电脑返回的数据无效，已断开连接。");
    }
  }

  /**
   * Sends a ping each interval unless one is already pending; a ping that is refused, answered
   * with ok false, or times out fails the connection.
   */
  private void startKeepAlive() {
    keepAlive = new Runnable() {
      @Override
      public void run() {
        // Once disconnected, the loop stops rescheduling itself.
        if (!connected) return;
        boolean hasPing = false;
        for (Pending item : pending.values())
          if ("ping".equals(item.type)) { hasPing = true; break; }
        if (!hasPing) {
          sendAction("ping", new JSONObject(), result -> {
            if (!result.accepted) failConnection("电脑没有响应，已停止控制。");
          });
        }
        // reportsTextFocus is read on every run but set only by the hello.
        main.postDelayed(this, reportsTextFocus ? 750L : 5_000L);
      }
    };
    main.postDelayed(keepAlive, reportsTextFocus ? 750L : 5_000L);
  }

  /**
   * Checks, in order, that the session is connected, that input is allowed, the 32-entry cap,
   * encoding and size, then records the command, sends it and arms its timeout.
   */
  private void sendAction(String type, JSONObject fields, Completion completion) {
    if (!connected || socket == null) {
      completion.onResult(new Result(false, false, "尚未连接电脑"));
      return;
    }
    // Pings are allowed even when the computer cannot accept input;
    // every other action requires the host to report ready.
    if (!"ping".equals(type) && !canControl) {
      completion.onResult(new Result(false, false, "电脑当前无法接收输入"));
      return;
    }
    // At most 32 unacknowledged commands; further ones fail at once rather than queue.
    if (pending.size() >= 32) {
      completion.onResult(new Result(false, false, "操作过快，请稍后"));
      return;
    }
    // A random UUID ties the host's ack back to this entry.
    String id = UUID.randomUUID().toString();
    JSONObject frame = new JSONObject();
    try {
      frame.put("id", id);
      frame.put("type", type);
      Iterator<String> keys = fields.keys();
      // Fields are copied after id and type, into one flat frame.
      while (keys.hasNext()) { String key = keys.next(); frame.put(key, fields.get(key)); }
    } catch (Exception error) {
      completion.onResult(new Result(false, false, "操作无法编码"));
      return;
    }
    String wire = frame.toString();
    // Same 64 KiB UTF-8 limit the receiving side applies.
    if (wire.getBytes(StandardCharsets.UTF_8).length > 65_536) {
      completion.onResult(new Result(false, false,
        "文字编码后超过传输限制，请拆成几段"));
      return;
    }

    Pending item = new Pending(type, completion);
    // Checks the entry again because the ack may have removed it before this runnable was
    // cancelled.
    item.timeout = () -> {
      if (pending.containsKey(id)) {
        // Any unanswered command is treated as a broken connection. The entry is still pending, so
        // the disconnect completes it: text as uncertain.
        failConnection("电脑响应超时。文字可能已输入，请先查看电脑屏幕。");
      }
    };
    pending.put(id, item);
    // send returns false when the socket is closing or will not take the frame; text is then
    // reported uncertain and the connection is dropped.
    if (!socket.send(wire)) {
      pending.remove(id);
      completion.onResult(new Result(false, "text".equals(type),
        "连接中断，发送结果未确认"));
      if ("text".equals(type)) failConnection("发送结果未确认，请先检查电脑屏幕。");
      return;
    }
    // The timer starts only once the frame was queued.
    main.postDelayed(item.timeout, COMMAND_TIMEOUT_MS);
  }

  private void failConnection(String message) {
    // Does nothing when already idle, so repeated failures from timers and callbacks publish once.
    if (!connected && !connecting && socket == null) return;
    disconnect(message, true);
  }

  private void publish(String message) {
    listener.onState(message, connecting, connected, canControl,
      protectedFocus, computerName);
  }

  /**
   * Reads alternating key and value arguments; a trailing unpaired value is ignored, and a put
   * that throws leaves the pairs added before it.
   */
  private static JSONObject object(Object... values) {
    JSONObject result = new JSONObject();
    try {
      for (int i = 0; i + 1 < values.length; i += 2)
        result.put(String.valueOf(values[i]), values[i + 1]);
    } catch (Exception ignored) { }
    return result;
  }

  private static boolean definitelyRejected(String error) {
    // Takes the text before the first colon: "rate_limited: slow down" gives "rate_limited"; null
    // gives an empty code, which is not in the list.
    String code = error == null ? "" : error.split(":", 2)[0];
    return Arrays.asList("input_unavailable", "invalid_frame", "input_failed",
      "unsupported_key", "too_large", "invalid_message",
      "rate_limited", "live_text_unsupported", "live_text_conflict",
      "live_text_changed", "live_text_uncertain", "live_text_invalid")
      .contains(code);
  }

  private static String safeError(String error) {
    // A null or unrecognised error becomes the generic "not confirmed" phrase.
    return definitelyRejected(error) ? error.split(":", 2)[0] : "电脑未确认操作";
  }

  /**
   * Unlisted statuses, including "ready", get the general "cannot receive input" text; it is used
   * only when input is not allowed.
   */
  private static String statusMessage(String status) {
    switch (status) {
      case "dry_run": return "电脑处于演示模式，输入已停用";
      case "accessibility_required": return "电脑需要启用辅助功能权限";
      case "desktop_unavailable": return "电脑桌面当前不可用";
      default: return "电脑当前无法接收输入";
    }
  }

  /**
   * HTTP 401 and 409 take precedence over TLS exceptions; anything else gets the general network
   * message.
   */
  private static String connectionError(Throwable error, Response response) {
    if (response != null && response.code() == 401) return "配对凭据已失效，请重新配对。";
    if (response != null && response.code() == 409) return "电脑正在结束另一个控制连接，请稍后重试。";
    if (error instanceof SSLPeerUnverifiedException || error instanceof SSLHandshakeException)
      return "证书或主机名校验失败，请重新扫描电脑二维码。";
    return "连接电脑失败。请确认两台设备在同一网络并检查电脑接收器。";
  }

  /**
   * Clamps value to [min, max]; callers pass only finite numbers.
   */
  private static double bound(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }
}
