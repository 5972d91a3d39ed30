package com.dorvoria.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * POSTs JSON to the app's own origin for the native account, self-test and quality calls. Every
 * status is returned to the caller; only a failed exchange throws.
 */
final class NativeHttp {
  static final class Result {
    final int status;
    /** The body as a JSON object; an empty or non-JSON body gives an empty object. */
    final JSONObject data;
    /** The response's Set-Cookie lines. */
    final List<String> cookies;

    Result(int status, JSONObject data, List<String> cookies) {
      this.status = status;
      this.data = data;
      this.cookies = cookies;
    }
  }

  static Result request(String path, String cookie, JSONObject body) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(ReminderJobService.ORIGIN + path).openConnection();
    // Redirects are not followed, so the cookie is never sent on to another location.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(8000);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("User-Agent", "DorvoRiaAndroid/" + MainActivity.VERSION
        + " TKJNativeNotifications/1 TKJNativeStatus/1 TKJNativeDeviceTest/1");
    if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    try {
      byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(bytes.length);
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      List<String> cookies = new ArrayList<>();
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) cookies.addAll(header.getValue());
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Error statuses carry their body on the error stream, which is null when there is none.
      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        byte[] buffer = new byte[4096];
        for (int count; input != null && (count = input.read(buffer)) != -1; ) {
          // A body above 256 KiB fails the exchange before the chunk that crosses the limit is copied.
          if (output.size() + count > 262_144) throw new IOException("Native response limit");
          output.write(buffer, 0, count);
        }
      }
      JSONObject data;
      try {
        data = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
      } catch (Exception notAnObject) {
        data = new JSONObject();
      }
      return new Result(status, data, cookies);
    } finally {
      connection.disconnect();
    }
  }

  private NativeHttp() {}
}
