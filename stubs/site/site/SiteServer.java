/*
 * Stand-in for the site's API at https://footballhub.example, which can't be had here. It serves
 * only the calls the app makes, with the fields its callers read, on 127.0.0.1:443 over HTTPS
 * (the build's hosts file points footballhub.example here and its key store is the default
 * SSLContext's). State is kept in memory, ids are made fresh, and answers are computed from that
 * state. The public methods other than start and stop are its own set-up calls, playing the
 * signed-in page and the push service: they are not app endpoints.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteServer {
  public static final String SESSION = "tkj_session";
  private static final String GOALS = "__Host-tkj_goals";
  private static final long TEST_COOLDOWN_MS = 60_000L;
  private static final int TESTS_PER_DAY = 5;

  private final HttpsServer server;
  private final JSONObject firebase;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, String> sessions = new HashMap<>();
  private final Map<String, List<JSONObject>> items = new HashMap<>();
  private final Map<String, Binding> bindings = new HashMap<>();
  private final Map<String, Delivery> deliveries = new HashMap<>();
  private final Map<String, DeviceTest> tests = new HashMap<>();
  private final Map<String, GoalInstallation> goalInstallations = new LinkedHashMap<>();
  private final List<Map<String, String>> pushes = new ArrayList<>();
  private final List<JSONObject> qualityReports = new ArrayList<>();
  private final List<String> requests = new ArrayList<>();
  private long eventCounter;

  private static final class Binding {
    final String account;
    final String installationId;
    String bindingId;
    String token;
    Instant expiresAt;

    Binding(String account, String installationId) {
      this.account = account;
      this.installationId = installationId;
    }
  }

  private static final class Delivery {
    final String id;
    final String account;
    final String installationId;
    final String bindingId;
    final JSONObject item;
    final List<String> stages = new ArrayList<>();
    DeviceTest test;

    Delivery(String id, String account, String installationId, String bindingId, JSONObject item) {
      this.id = id;
      this.account = account;
      this.installationId = installationId;
      this.bindingId = bindingId;
      this.item = item;
    }
  }

  private static final class DeviceTest {
    final String requestId;
    final String account;
    final String installationId;
    final String bindingId;
    final Instant createdAt;
    Instant acceptedAt;
    Instant receivedAt;
    Instant displayedAt;
    String deliveryId;

    DeviceTest(String requestId, String account, String installationId, String bindingId, Instant createdAt) {
      this.requestId = requestId;
      this.account = account;
      this.installationId = installationId;
      this.bindingId = bindingId;
      this.createdAt = createdAt;
    }

    Instant expiresAt() {
      return createdAt.plus(10, ChronoUnit.MINUTES);
    }

    String state(Instant now) {
      if (displayedAt != null) return "displayed";
      if (receivedAt != null) return "received";
      if (!now.isBefore(expiresAt())) return "expired";
      return acceptedAt != null ? "accepted" : "queued";
    }
  }

  private static final class GoalInstallation {
    final String installationId = UUID.randomUUID().toString();
    final String csrfToken;
    JSONObject settings;
    JSONArray follows = new JSONArray();
    long enabledAt;
    String token;

    GoalInstallation(String csrfToken) {
      this.csrfToken = csrfToken;
    }
  }

  private static final class Reply {
    final int status;
    final JSONObject body;
    final List<String> cookies = new ArrayList<>();

    Reply(int status, JSONObject body) {
      this.status = status;
      this.body = body;
    }
  }

  private SiteServer(JSONObject firebase) throws Exception {
    this.firebase = firebase;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", this::exchange);
  }

  /**
   * Starts serving. The Firebase configuration ({projectId, appId, apiKey, senderId}) is the one
   * the app is built with, served back by GET /api/goal-alerts.
   */
  public static SiteServer start(JSONObject firebase) throws Exception {
    SiteServer site = new SiteServer(firebase);
    site.server.start();
    return site;
  }

  public void stop() {
    server.stop(0);
  }

  // ---- Set-up calls: what the signed-in page and the push service would do.

  /** Signs an account in; returns the session cookie the page's WebView would hold. */
  public synchronized String signIn(String accountId) {
    String value = token(24);
    sessions.put(value, accountId);
    return SESSION + "=" + value;
  }

  /**
   * Queues a notification item for an account, and a push hint to each of its installations
   * with a live binding.
   */
  public synchronized void queue(String accountId, String kind, String title, String body,
      String matchId, String matchDay) {
    JSONObject item = item(accountId, kind, title, body, matchId, matchDay);
    items.computeIfAbsent(accountId, key -> new ArrayList<>()).add(item);
    for (Binding binding : bindings.values()) {
      if (binding.account.equals(accountId) && live(binding)) hint(binding, item);
    }
  }

  /**
   * Makes a goal-alerts installation with these settings and follows, as the page does when its
   * user turns goal alerts on; returns the Set-Cookie line the page's WebView would then hold.
   */
  public synchronized String goalInstallation(JSONObject settings, JSONArray follows) {
    String cookie = token(24);
    GoalInstallation installation = new GoalInstallation(token(24));
    installation.settings = settings;
    installation.follows = follows;
    installation.enabledAt = settings.optBoolean("enabled") ? System.currentTimeMillis() : 0;
    goalInstallations.put(cookie, installation);
    return GOALS + "=" + cookie + "; Path=/; Secure; HttpOnly";
  }

  /** Sends a goal event, as a push, to every enabled installation with a native token. */
  public synchronized void goal(String type, String matchId, String day, String homeKey,
      String awayKey, String leagueKey, String title, String body) {
    Instant now = Instant.now();
    for (GoalInstallation installation : goalInstallations.values()) {
      if (installation.token == null || !installation.settings.optBoolean("enabled")) continue;
      Map<String, String> push = new HashMap<>();
      push.put("kind", "goal-alert");
      push.put("installationId", installation.installationId);
      push.put("eventKey", type + ":" + matchId + ":" + (++eventCounter));
      push.put("type", type);
      push.put("matchId", matchId);
      push.put("day", day);
      push.put("homeKey", homeKey);
      push.put("awayKey", awayKey);
      push.put("leagueKey", leagueKey);
      push.put("title", title);
      push.put("body", body);
      push.put("observedAt", String.valueOf(now.toEpochMilli()));
      push.put("createdAt", now.toString());
      push.put("expiresAt", now.plus(10, ChronoUnit.MINUTES).toString());
      push.put("silent", "false");
      push.put("vibrate", String.valueOf(installation.settings.optBoolean("vibrate")));
      pushes.add(push);
    }
  }

  /** The pushes sent since the last call, in order, as the push service would carry them. */
  public synchronized List<Map<String, String>> takePushes() {
    List<Map<String, String>> taken = new ArrayList<>(pushes);
    pushes.clear();
    return taken;
  }

  /** "METHOD path" of each request received, in order. */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  public synchronized List<JSONObject> qualityReports() {
    return new ArrayList<>(qualityReports);
  }

  /** The stages receipted for a delivery, in order. */
  public synchronized List<String> receipts(String deliveryId) {
    Delivery delivery = deliveries.get(deliveryId);
    return delivery == null ? new ArrayList<>() : new ArrayList<>(delivery.stages);
  }

  // ---- HTTP

  private void exchange(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      String cookies = exchange.getRequestHeaders().getFirst("Cookie");
      JSONObject body = "POST".equals(method) ? parse(read(exchange.getRequestBody())) : new JSONObject();
      synchronized (this) {
        requests.add(method + " " + path);
        reply = body == null ? error(400, "invalid-request")
            : route(method, path, cookies == null ? "" : cookies,
                exchange.getRequestHeaders().getFirst("X-TKJ-Goal-CSRF"), body);
      }
    } catch (Exception failure) {
      reply = error(500, "server-error");
    }
    exchange.getResponseHeaders().set("Connection", "close");
    for (String cookie : reply.cookies) exchange.getResponseHeaders().add("Set-Cookie", cookie);
    if (reply.body == null) {
      exchange.sendResponseHeaders(reply.status, -1);
      exchange.close();
      return;
    }
    byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(reply.status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }

  private Reply route(String method, String path, String cookies, String csrf, JSONObject body)
      throws JSONException {
    if ("POST".equals(method) && "/api/quality".equals(path)) return quality(body);
    if ("GET".equals(method) && "/api/goal-alerts".equals(path)) return goalStatus(cookies);
    if ("POST".equals(method) && path.startsWith("/api/goal-alerts/")) {
      GoalInstallation installation = goalInstallations.get(cookie(cookies, GOALS));
      if (installation == null) return error(401, "sign-in-required");
      if (csrf == null || !csrf.equals(installation.csrfToken)) return error(403, "csrf");
      if (path.equals("/api/goal-alerts/native-token")) {
        if (body.optString("token").isEmpty()) return error(400, "invalid-request");
        installation.token = body.optString("token");
        return new Reply(200, new JSONObject().put("asOf", Instant.now().toString()));
      }
      if (path.equals("/api/goal-alerts/remove-device")) {
        installation.token = null;
        return new Reply(200, new JSONObject().put("ok", true));
      }
      return error(404, "not-found");
    }
    String account = sessions.get(cookie(cookies, SESSION));
    if (!path.startsWith("/api/notifications")) return error(404, "not-found");
    if (account == null) return error(401, "sign-in-required");
    if ("GET".equals(method) && "/api/notifications".equals(path)) {
      return new Reply(200, new JSONObject().put("accountId", account).put("settings", settings())
          .put("items", new JSONArray(items.getOrDefault(account, new ArrayList<>()))));
    }
    if (!"POST".equals(method)) return error(404, "not-found");
    switch (path) {
      case "/api/notifications/native/register": return register(account, body);
      case "/api/notifications/native/revoke": return revoke(account, body);
      case "/api/notifications/native/item": return item(account, body);
      case "/api/notifications/native/receipt": return receipt(account, body);
      case "/api/notifications/native/test": return test(account, body, true);
      case "/api/notifications/native/test/status": return test(account, body, false);
      default: return error(404, "not-found");
    }
  }

  private Reply register(String account, JSONObject body) throws JSONException {
    String installationId = body.optString("installationId");
    String token = body.optString("token");
    if (installationId.isEmpty() || token.isEmpty()) return error(400, "invalid-request");
    Binding binding = bindings.get(installationId);
    if (binding != null && !binding.account.equals(account)) return error(409, "installation-bound");
    JSONObject reply = new JSONObject().put("accountId", account).put("installationId", installationId);
    if (!body.optBoolean("enabled")) {
      bindings.remove(installationId);
      return new Reply(200, reply.put("enabled", false));
    }
    if (binding == null) {
      binding = new Binding(account, installationId);
      bindings.put(installationId, binding);
    }
    // The binding carries on only for a client that names it; otherwise a new one replaces it.
    if (binding.bindingId == null || !binding.bindingId.equals(body.optString("previousBindingId"))) {
      binding.bindingId = token(24);
    }
    binding.token = token;
    binding.expiresAt = Instant.now().plus(30, ChronoUnit.DAYS);
    return new Reply(200, reply.put("enabled", true).put("bindingId", binding.bindingId)
        .put("expiresAt", binding.expiresAt.toString()));
  }

  private Reply revoke(String account, JSONObject body) throws JSONException {
    Binding binding = bindings.get(body.optString("installationId"));
    if (binding == null || !binding.account.equals(account)
        || !binding.bindingId.equals(body.optString("bindingId"))) return error(404, "not-found");
    bindings.remove(binding.installationId);
    return new Reply(200, new JSONObject().put("bindingId", binding.bindingId));
  }

  private Delivery delivery(String account, JSONObject body) {
    Delivery delivery = deliveries.get(body.optString("deliveryId"));
    if (delivery == null || !delivery.account.equals(account)
        || !delivery.installationId.equals(body.optString("installationId"))
        || !delivery.bindingId.equals(body.optString("bindingId"))) return null;
    return delivery;
  }

  private Reply item(String account, JSONObject body) throws JSONException {
    Delivery delivery = delivery(account, body);
    if (delivery == null) return error(404, "not-found");
    return new Reply(200, new JSONObject().put("accountId", account).put("settings", settings())
        .put("item", delivery.item));
  }

  private Reply receipt(String account, JSONObject body) throws JSONException {
    Delivery delivery = delivery(account, body);
    String stage = body.optString("stage");
    if (delivery == null) return error(404, "not-found");
    if (!"received".equals(stage) && !"displayed".equals(stage)) return error(400, "invalid-request");
    delivery.stages.add(stage);
    DeviceTest test = delivery.test;
    if (test != null) {
      Instant now = Instant.now();
      if (test.receivedAt == null) test.receivedAt = now;
      if ("displayed".equals(stage) && test.displayedAt == null) test.displayedAt = now;
    }
    return new Reply(200, new JSONObject().put("ok", true));
  }

  /** POST …/test creates a test (creating) and POST …/test/status reads one. */
  private Reply test(String account, JSONObject body, boolean creating) throws JSONException {
    Binding binding = bindings.get(body.optString("installationId"));
    String requestId = body.optString("requestId");
    if (binding == null || !binding.account.equals(account) || !live(binding)
        || !binding.bindingId.equals(body.optString("bindingId"))) return error(409, "binding-changed");
    Instant now = Instant.now();
    DeviceTest test = tests.get(requestId);
    if (test != null && !test.account.equals(account)) test = null;
    LocalDate today = LocalDate.now(ZoneOffset.UTC);
    Instant latest = null;
    int todayCount = 0;
    for (DeviceTest other : tests.values()) {
      if (!other.account.equals(account)) continue;
      if (latest == null || other.createdAt.isAfter(latest)) latest = other.createdAt;
      if (other.createdAt.atZone(ZoneOffset.UTC).toLocalDate().equals(today)) todayCount++;
    }
    Instant cooldownUntil = latest == null ? now : latest.plusMillis(TEST_COOLDOWN_MS);
    if (creating && test == null) {
      if (requestId.isEmpty()) return error(400, "invalid-request");
      boolean dailyLimit = todayCount >= TESTS_PER_DAY;
      if (dailyLimit || now.isBefore(cooldownUntil)) {
        Instant until = dailyLimit ? today.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant() : cooldownUntil;
        return new Reply(429, new JSONObject().put("code", dailyLimit ? "daily-limit" : "cooldown")
            .put("cooldownUntil", until.toString()).put("remainingToday", Math.max(0, TESTS_PER_DAY - todayCount)));
      }
      test = new DeviceTest(requestId, account, binding.installationId, binding.bindingId, now);
      tests.put(requestId, test);
      todayCount++;
      cooldownUntil = now.plusMillis(TEST_COOLDOWN_MS);
      JSONObject item = item(account, "test", "ทดสอบการแจ้งเตือน", "การแจ้งเตือนทดสอบจากเครื่องนี้", "", "")
          .put("test_request_id", requestId).put("created_at", now.toString())
          .put("expires_at", test.expiresAt().toString());
      Delivery delivery = hint(binding, item);
      delivery.test = test;
      test.deliveryId = delivery.id;
      test.acceptedAt = now;
    }
    if (test == null || !test.bindingId.equals(binding.bindingId)) return error(404, "test-not-found");
    return new Reply(200, new JSONObject().put("ok", true).put("accountId", account)
        .put("installationId", test.installationId).put("bindingId", test.bindingId)
        .put("test", new JSONObject().put("requestId", test.requestId).put("state", test.state(now))
            .put("createdAt", test.createdAt.toString()).put("expiresAt", test.expiresAt().toString())
            .put("acceptedAt", instant(test.acceptedAt)).put("receivedAt", instant(test.receivedAt))
            .put("displayedAt", instant(test.displayedAt)).put("deliveryId", test.deliveryId)
            .put("lastError", JSONObject.NULL))
        .put("cooldownUntil", cooldownUntil.toString())
        .put("remainingToday", Math.max(0, TESTS_PER_DAY - todayCount)));
  }

  private Reply quality(JSONObject body) throws JSONException {
    if (body.optInt("v") != 1 || body.optString("platform").isEmpty()
        || body.optJSONArray("samples") == null) return error(400, "invalid-request");
    qualityReports.add(body);
    return new Reply(204, null);
  }

  private Reply goalStatus(String cookies) throws JSONException {
    String cookie = cookie(cookies, GOALS);
    GoalInstallation installation = goalInstallations.get(cookie);
    List<String> setCookie = new ArrayList<>();
    if (installation == null) {
      cookie = token(24);
      installation = new GoalInstallation(token(24));
      installation.settings = new JSONObject().put("enabled", false).put("goals", true)
          .put("corrections", true).put("fullTime", true).put("sound", true).put("vibrate", true)
          .put("quietEnabled", false).put("quietStart", "22:00").put("quietEnd", "07:00").put("scope", "all");
      goalInstallations.put(cookie, installation);
      setCookie.add(GOALS + "=" + cookie + "; Path=/; Secure; HttpOnly");
    }
    Reply reply = new Reply(200, new JSONObject().put("installationId", installation.installationId)
        .put("csrfToken", installation.csrfToken).put("firebase", firebase)
        .put("push", new JSONObject().put("nativeConfigured", true))
        .put("settings", installation.settings).put("follows", installation.follows)
        .put("enabledAt", installation.enabledAt));
    reply.cookies.addAll(setCookie);
    return reply;
  }

  // ---- State helpers

  private JSONObject item(String accountId, String kind, String title, String body, String matchId,
      String matchDay) {
    Instant now = Instant.now();
    try {
      return new JSONObject().put("user_id", accountId).put("event_key", kind + ":" + token(12))
          .put("kind", kind).put("category", kind).put("title", title).put("body", body)
          .put("match_id", matchId).put("match_day", matchDay).put("created_at", now.toString())
          .put("expires_at", now.plus(6, ChronoUnit.HOURS).toString())
          .put("read_at", JSONObject.NULL).put("resolved_at", JSONObject.NULL);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private Delivery hint(Binding binding, JSONObject item) {
    String deliveryId = token(24);
    Delivery delivery = new Delivery(deliveryId, binding.account, binding.installationId, binding.bindingId, item);
    deliveries.put(deliveryId, delivery);
    Map<String, String> push = new HashMap<>();
    push.put("kind", "account-notification");
    push.put("protocol", "1");
    push.put("installationId", binding.installationId);
    push.put("bindingId", binding.bindingId);
    push.put("deliveryId", deliveryId);
    push.put("expiresAt", Instant.now().plus(5, ChronoUnit.MINUTES).toString());
    pushes.add(push);
    return delivery;
  }

  private static boolean live(Binding binding) {
    return binding.expiresAt != null && binding.expiresAt.isAfter(Instant.now());
  }

  private static JSONObject settings() throws JSONException {
    return new JSONObject().put("matchReminderEnabled", true).put("ownerEnabled", true)
        .put("spotlightEnabled", true);
  }

  private static Object instant(Instant value) {
    return value == null ? JSONObject.NULL : value.toString();
  }

  private static String cookie(String header, String name) {
    for (String part : header.split(";")) {
      String trimmed = part.trim();
      if (trimmed.startsWith(name + "=")) return trimmed.substring(name.length() + 1);
    }
    return "";
  }

  private String token(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static Reply error(int status, String code) {
    try {
      return new Reply(status, new JSONObject().put("code", code));
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  private static JSONObject parse(String text) {
    try {
      return new JSONObject(text);
    } catch (JSONException malformed) {
      return null;
    }
  }

  private static String read(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
    return output.toString(StandardCharsets.UTF_8.name());
  }
}
