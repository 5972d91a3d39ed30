/*
 * Paints an animated stadium backdrop: a gradient sky, stands, two floodlights with beams, a
 * perspective pitch grid and drifting dust dots. All of it is laid out in a 390-unit-wide design
 * space scaled to the view width. While animation is allowed, each frame schedules the next one
 * about 40 ms later. Emblem separately draws the signature mark over a soft halo, centred and
 * scaled to fit.
 */
package com.dorvoria.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

public final class LaunchScene extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Animation time is measured from construction on the uptime clock, so drift and twinkle phases
   * carry on across redraws.
   */
  private final long born = SystemClock.uptimeMillis();
  private boolean running = true;

  public LaunchScene(Context context) {
    super(context);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void setRunning(boolean running) {
    this.running = running;
    invalidate();
  }

  /**
   * The shared Paint keeps its state between calls, so this helper clears any shader before
   * stroking and restores FILL style afterwards for later fills.
   */
  private void line(Canvas canvas, float ax, float ay, float bx, float by, int color, float width) {
    paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(width); paint.setColor(color); canvas.drawLine(ax, ay, bx, by, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    final float designWidth = 390f;
    final float viewWidth = getWidth();
    final float viewHeight = getHeight();
    // The scale fits the design width to the view; for example, a 1080×2340 px view gives a scale
    // of about 2.77 and a design height of about 845 units.
    final float scale = viewWidth / designWidth;
    final int restore = canvas.save();
    canvas.scale(scale, scale);
    final float height = viewHeight / scale;
    final float time = (SystemClock.uptimeMillis() - born) / 1000f;
    // areAnimatorsEnabled is false when the system animator duration scale is zero, and in that
    // case the scene draws a single static frame.
    final boolean animate = running && ValueAnimator.areAnimatorsEnabled();
    // Three identical colour stops make this gradient a solid fill.
    paint.setShader(new LinearGradient(0, 0, designWidth, height, new int[] {0xff0b1721, 0xff0b1721, 0xff0b1721},
      null, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, designWidth, height, paint);
    paint.setShader(new RadialGradient(195, height * .37f, 235, new int[] {0x2439b98a, 0x082c8d77, 0x0008171e},
      null, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, designWidth, height, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.65f);
    // Seven concentric ellipses form the stands; each ring is 13 units wider per side and 15 units
    // taller, with alpha rising from 14 to 26.
    for (int index = 0; index < 7; index++) {
      paint.setColor(Color.argb(14 + index * 2, 125, 191, 175));
      canvas.drawOval(new RectF(-180 - index * 13, height * .23f - index * 15,
          570 + index * 13, height * .96f + index * 15), paint);
    }
    paint.setStyle(Paint.Style.FILL);
    // The two floodlights sit at x 38 and 352, and each beam fans across toward the opposite side
    // of the pitch.
    for (int side = 0; side < 2; side++) {
      float x = side == 0 ? 38 : 352; float y = height * .13f;
      float lampY = height * .14f;
      paint.setShader(new RadialGradient(x, y, 180, new int[] {0x2432c59c, 0x0829b58b, 0x0011242e}, null, Shader.TileMode.CLAMP));
      canvas.drawCircle(x, y, 180, paint);
      Path beam = new Path(); beam.moveTo(x, lampY);
      beam.lineTo(side == 0 ? 265 : 125, height * .80f);
      beam.lineTo(side == 0 ? 340 : 50, height * .87f); beam.close();
      paint.setShader(new LinearGradient(x, lampY, 195, height * .87f,
        0x084fd8ac, 0x0008171e, Shader.TileMode.CLAMP));
      canvas.drawPath(beam, paint); paint.setShader(null); paint.setColor(0xff66897d);
      canvas.drawRoundRect(x - 12, lampY, x + 12, lampY + 2, 1, 1, paint);
      for (int led = 0; led < 5; led++) {
        paint.setColor(0xffc8f3ce);
        canvas.drawCircle(x - 9 + led * 4.5f, lampY + 1, .75f, paint);
      }
    }
    // The pitch is a trapezoid running from 112–278 at its top edge to −95–485 at its bottom edge,
    // which lies 75 units below the view, giving perspective.
    float top = height * .76f; float bottom = height + 75;
    Path pitch = new Path(); pitch.moveTo(112, top); pitch.lineTo(278, top);
    pitch.lineTo(485, bottom); pitch.lineTo(-95, bottom); pitch.close();
    paint.setShader(new LinearGradient(0, top, 0, bottom,
      new int[] {0x05244b3b, 0x1a315943, 0x09213f35}, null, Shader.TileMode.CLAMP));
    canvas.drawPath(pitch, paint); paint.setShader(null);
    for (int column = 0; column <= 8; column++) {
      float ratio = column / 8f;
      // Each line runs from the top edge to the matching point on the bottom edge; column 4 (ratio
      // 0.5) goes from x 195 to x 195, which gives a vertical centre line.
      line(canvas, 112 + 166 * ratio, top, -95 + 580 * ratio, bottom, 0x143c7e65, .6f);
    }
    for (int row = 0; row < 6; row++) {
      // Raising the ratio to the power 1.9 bunches rows near the far edge, which reads as depth;
      // row 3, for example, lands at about 0.27 of the pitch height.
      float ratio = (float) Math.pow(row / 6f, 1.9);
      float y = top + (bottom - top) * ratio;
      line(canvas, 112f - 207 * ratio, y, 278f + 207 * ratio, y, 0x16438468, .7f);
    }
    paint.setColor(0x284daa79); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f);
    canvas.drawOval(new RectF(137, height * .80f, 253, height * .85f), paint); paint.setStyle(Paint.Style.FILL);
    paint.setShader(null);
    for (int index = 0; index < 16; index++) {
      // Fixed multipliers scatter the 16 dots deterministically; Math.max keeps the y modulus at 1
      // or more when the view has no height yet.
      float dotX = (index * 71 + 27) % designWidth;
      float dotY = (index * 137 + 31) % Math.max(1, (int) height);
      // Dots drift upward at 1.5–3.5 units/s. The second modulus, after adding height, wraps
      // y into [0, height) however long the scene has run.
      if (animate) dotY = ((dotY - time * (1.5f + index % 3)) % height + height) % height;
      // While animating, alpha oscillates between 0.3 and 1.0 with a phase offset for each dot;
      // static frames use 0.7.
      float alpha = animate ? (float) (0.65 + 0.35 * Math.sin(time * 0.8 + index)) : .7f;
      // Every fourth dot (index 0, 4, 8, 12) is brighter and larger than the rest.
      paint.setColor(Color.argb((int) ((index % 4 == 0 ? 85 : 32) * alpha), 181, 235, 151));
      canvas.drawCircle(dotX, dotY, index % 4 == 0 ? 1.1f : .6f, paint);
    }
    paint.setShader(new LinearGradient(0, height * .86f, 0, height,
      0x00070f19, 0xee070f19, Shader.TileMode.CLAMP));
    canvas.drawRect(0, height * .86f, designWidth, height, paint);
    paint.setShader(null);
    canvas.restoreToCount(restore);
    // The next frame is scheduled only while the view is shown and its window is visible, which
    // ends the loop once hidden; setRunning(true) restarts it through invalidate.
    if (animate && isShown() && getWindowVisibility() == VISIBLE) postInvalidateDelayed(40);
  }

  /**
   * Draws the mark inside a 200-unit square centred in the view and scaled to its shorter side,
   * with a radial halo behind it.
   */
  public static final class Emblem extends View {
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable mark;

    public Emblem(Context context) {
      super(context);
      mark = context.getDrawable(R.drawable.signature_mark);
      halo.setShader(new RadialGradient(100, 100, 100, new int[] {0x183d7844, 0x060b1721, 0x000b1721},
        null, Shader.TileMode.CLAMP));
    }

    public void setRunning(boolean running) {
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int restore = canvas.save();
      float scale = Math.min(getWidth(), getHeight()) / 200f;
      // For example, a 300×200 view gives a scale of 1 and shifts the square 50 units right so it
      // is centred.
      canvas.translate((getWidth() - 200 * scale) / 2f, (getHeight() - 200 * scale) / 2f);
      canvas.scale(scale, scale);
      canvas.drawCircle(100, 100, 100, halo);
      mark.setBounds(0, 0, 200, 200);
      mark.draw(canvas);
      canvas.restoreToCount(restore);
    }
  }
}
