/*
 * Launches MainActivity as a launcher would after calling site(), lets the main looper run for 400
 * ms of virtual time, draws the window into a bitmap, and saves it as target/launch.png. It then
 * prints the page URL and walks the view tree to print the text of each visible, non-empty
 * TextView.
 */
package com.dorvoria.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, with the site stand-in up: `mvn test -Dtest=Start`. Saves
 * the window as target/launch.png and prints what the screen shows. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class Start extends AppTest {
  @Test
  public void start() throws Exception {
    site();
    MainActivity activity = launch(launcher());
    // The Robolectric main looper only runs queued layout and page work when idled, so without
    // this the decor view could still be unlaid and zero-sized.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    View window = activity.getWindow().getDecorView();
    // Bitmap.createBitmap throws on a zero width or height, so the window must have been laid out
    // first.
    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    try (OutputStream output = new FileOutputStream("target/launch.png")) {
      // PNG is lossless, so the quality argument of 100 has no effect here.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    System.out.println("Page: " + web(activity).getUrl());
    print(window);
    System.out.println("Saved target/launch.png");
  }

  private static void print(View view) {
    // isShown is false if this view or any ancestor is not VISIBLE, so a hidden subtree is skipped
    // as a whole.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println("Screen: " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        print(((ViewGroup) view).getChildAt(index));
      }
    }
  }
}
