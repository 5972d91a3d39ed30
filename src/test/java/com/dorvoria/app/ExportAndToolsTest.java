/*
 * Covers the share message through the share or save dialog, the share content provider and the
 * create-document save, then the tools sheets opened by the tools message. png builds exact PNG
 * bytes so each test can compare what comes back byte for byte, and card wraps them in the page's
 * JSON message. Tools tests move between sheets by visible label with tap, which finds each view
 * through AppTest.labelled.
 */
package com.dorvoria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 8: match-card export, the share provider, the app tools sheets. */
public class ExportAndToolsTest extends AppTest {
  /**
   * The toast every refused export must show.
   */
  static final String REFUSED = "ภาพไม่ถูกต้องหรือใหญ่เกินไป กรุณาลองใหม่";

  /** A grey PNG of the given size. */
  static byte[] png(int width, int height) throws Exception {
    // Each scanline is a filter byte 0 followed by one grey byte of 128 per pixel; png(4, 3)
    // deflates 3 rows of 5 bytes, 15 bytes in all.
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
      for (int y = 0; y < height; y++) {
        deflate.write(0);
        for (int x = 0; x < width; x++) deflate.write(128);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
    // The IHDR data is width and height as big-endian 32-bit values, then bit depth 8, colour type
    // 0 (greyscale) and zero compression, filter and interlace.
    chunk(out, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
        (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 0, 0, 0, 0});
    chunk(out, "IDAT", raw.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
    // Each chunk is its big-endian data length, type, data and a CRC-32 over type and data.
    byte[] length = {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length};
    out.write(length);
    CRC32 crc = new CRC32();
    crc.update(type.getBytes("US-ASCII"));
    crc.update(data);
    out.write(type.getBytes("US-ASCII"));
    out.write(data);
    long value = crc.getValue();
    out.write(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
  }

  static String card(byte[] image, String url) throws Exception {
    // NO_WRAP keeps the base64 on one line inside the data URL.
    return new JSONObject().put("image", "data:image/png;base64," + Base64.encodeToString(image, Base64.NO_WRAP))
        .put("title", "อาร์เซนอล พบ เชลซี").put("url", url).toString();
  }

  /** The page asks for an export; returns the share / save dialog once it shows. */
  AlertDialog export(Activity activity, byte[] image) throws Exception {
    // Reset so the await below sees only the dialog from this export.
    ShadowAlertDialog.reset();
    prompt(activity, "TKJ_SHARE_V1", card(image, SITE + "/index.html#match-1"));
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void shareWritesTheCardAndTheProviderServesItReadOnly() throws Exception {
    MainActivity activity = launch(launcher());
    byte[] image = png(4, 3);
    // Item 0 shares; item 1 saves.
    shadowOf(export(activity, image)).clickOnItem(0);
    await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/png", share.getType());
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // Shared files live under shared/ on the app's share authority and are named by a 36-character
    // UUID.
    assertTrue(uri.toString().matches("content://com\\.dorvoria\\.app\\.share/shared/[a-f0-9-]{36}\\.png"));

    ContentResolver resolver = activity.getContentResolver();
    assertEquals("image/png", resolver.getType(uri));
    try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      // The provider reports a fixed display name whatever the stored file is called, and the
      // image's exact byte length as its size.
      assertEquals("TKJ-match.png", cursor.getString(cursor.getColumnIndex("_display_name")));
      assertEquals(image.length, cursor.getLong(cursor.getColumnIndex("_size")));
    }
    try (InputStream input = resolver.openInputStream(uri)) {
      ByteArrayOutputStream read = new ByteArrayOutputStream();
      for (int b; (b = input.read()) != -1; ) read.write(b);
      assertArrayEquals(image, read.toByteArray());
    }
    // Only "r" opens, only UUID names inside shared/.
    try {
      resolver.openFileDescriptor(uri, "w");
      fail();
    } catch (FileNotFoundException expected) { }
    // A non-UUID name, another folder and a nested path must each give no cursor.
    for (String other : new String[] {"content://com.dorvoria.app.share/shared/TKJ-match.png",
        "content://com.dorvoria.app.share/other/" + uri.getLastPathSegment(),
        "content://com.dorvoria.app.share/shared/x/" + uri.getLastPathSegment()}) {
      assertNull(resolver.query(Uri.parse(other), null, null, null, null));
    }
  }

  @Test
  public void saveOpensCreateDocumentAndWritesTheBytes() throws Exception {
    MainActivity activity = launch(launcher());
    byte[] image = png(2, 2);
    shadowOf(export(activity, image)).clickOnItem(1);
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertEquals("image/png", create.getType());
    Uri document = Uri.parse("content://documents/document/42");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Bytes the activity writes to this document are captured here.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    // Writing runs in the background, so the success toast is awaited before comparing the bytes.
    await(() -> "บันทึกภาพแล้ว".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(image, saved.toByteArray());
  }

  @Test
  public void exportRefusesOversizedForeignOrNonPngCards() throws Exception {
    MainActivity activity = launch(launcher());
    StringBuilder huge = new StringBuilder();
    while (huge.length() <= 3_000_000) huge.append("AAAAAAAAAAAAAAAA");
    prompt(activity, "TKJ_SHARE_V1", huge.toString());
    assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
    // Refused in turn: a card linking off the site, non-PNG bytes, a PNG 2049 pixels wide, a JPEG
    // data URL and a card with no image.
    String[] bad = {
        card(png(2, 2), "https://elsewhere.example/card"),
        card("GIF89a-not-a-png".getBytes("US-ASCII"), SITE + "/"),
        card(png(2049, 1), SITE + "/"),
        "{\"image\":\"data:image/jpeg;base64,AAAA\",\"url\":\"" + SITE + "/\"}",
        "{\"url\":\"" + SITE + "/\"}",
    };
    for (String message : bad) {
      ShadowToast.reset();
      prompt(activity, "TKJ_SHARE_V1", message);
      // Some refusals come after background decoding, so the toast is awaited for each message.
      await(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
    }
    // No refused card may reach the share or save dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  // ---- Tools

  /** Taps the row or button with this label on the sheet in front; returns the sheet after it. */
  static Dialog tap(String label) {
    Dialog sheet = ShadowDialog.getLatestDialog();
    // Only the sheet in front can be tapped.
    assertTrue(sheet.isShowing());
    labelled(sheet.getWindow().getDecorView(), label).performClick();
    idle();
    return ShadowDialog.getLatestDialog();
  }

  MainActivity toolsOpen() {
    app().getSharedPreferences("tkj-app", 0).edit().putInt("cacheRevision", 3).commit();
    MainActivity activity = launch(launcher());
    assertTrue(prompt(activity, "TKJ_TOOLS_V1", ""));
    // The tools message must open the app's own tools sheet.
    assertTrue(ShadowDialog.getLatestDialog() instanceof AppToolsSheet);
    return activity;
  }

  @Test
  public void toolsSheetOpensInfoAndCheckUpdateLoadsTheDownloadPage() {
    MainActivity activity = toolsOpen();
    Dialog info = tap("ข้อมูลแอป / อัปเดต");
    assertNotNull(labelled(info.getWindow().getDecorView(), "1.0.9 · รุ่นทางการ"));
    tap("ตรวจสอบอัปเดต");
    // Checking for an update closes the info sheet and loads the site's download page in the
    // WebView.
    assertFalse(info.isShowing());
    assertEquals(SITE + "/download.html", web(activity).getUrl());
  }

  @Test
  public void qualitySheetAsksConsentBeforeReportsAreOn() {
    MainActivity activity = toolsOpen();
    tap("ข้อมูลแอป / อัปเดต");
    tap("สถานะและรายงานคุณภาพ");
    tap("ช่วยปรับปรุงคุณภาพแอป");
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("ช่วยปรับปรุงคุณภาพแอป?", shadowOf(consent).getTitle().toString());
    // The consent dialog alone does not turn reports on; only its positive button does.
    assertFalse(NativeQuality.enabled(activity));
    consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(NativeQuality.enabled(activity));
    // After consent, the sheet shows that reports were turned on by the user.
    assertNotNull(labelled(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "เปิดโดยคุณ"));
  }

  @Test
  public void contactReloadClearCacheAndBrowserActions() {
    MainActivity activity = toolsOpen();
    tap("ติดต่อทีมงาน");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertTrue(mail.getDataString().startsWith("mailto:support@footballhub.example?subject="));
    prompt(activity, "TKJ_TOOLS_V1", "");
    tap("โหลดหน้าใหม่");
    tap("โหลดหน้าใหม่");
    // Two taps on the same label give exactly one reload.
    assertEquals(1, shadowOf(web(activity)).getReloadInvocations());
    prompt(activity, "TKJ_TOOLS_V1", "");
    tap("ล้างแคชหน้าเว็บ");
    // The first tap leaves the cache untouched; clearing happens only on the follow-up choice, and
    // then includes disk files.
    assertFalse(shadowOf(web(activity)).wasClearCacheCalled());
    tap("ล้างแคชและโหลดใหม่");
    assertTrue(shadowOf(web(activity)).didClearCacheIncludeDiskFiles());
    prompt(activity, "TKJ_TOOLS_V1", "");
    tap("เปิดในเบราว์เซอร์");
    // Opens the app's page on the site in an outside browser.
    assertEquals(SITE + "/index.html", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void bridgeIgnoresMessagesFromAPageOffTheAppsHost() {
    MainActivity activity = launch(launcher());
    // The WebView now shows a page from another host.
    web(activity).loadUrl("https://elsewhere.example/");
    ShadowDialog.reset();
    // The message is still claimed, yet no sheet opens.
    assertTrue(prompt(activity, "TKJ_TOOLS_V1", ""));
    assertNull(ShadowDialog.getLatestDialog());
  }
}
