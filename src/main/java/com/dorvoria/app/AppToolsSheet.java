/*
 * Builds a full-screen dialog that shows a dimmed backdrop with a scrollable card anchored at the
 * bottom. The constructor configures the window, the insets padding and a header row. Each of
 * group, action, paragraph, notice, detail, primary and closeAction appends one view to the
 * content column and returns this for chaining, so rows appear in the order they are called.
 * Action rows and the primary button dismiss the sheet before running their callback. Overlay caps
 * the card's width, and IconView draws each icon constant as strokes on a 24-unit grid.
 */
package com.dorvoria.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AppToolsSheet extends Dialog {
  /**
   * Icon codes read by IconView. CLOSE and CHEVRON are also used by the sheet for its close
   * control and for the arrow on each row. Any other value draws nothing.
   */
  static final int TOOLS = 0, INFO = 1, REFRESH = 2, CACHE = 3, MAIL = 4, EXTERNAL = 5, CLOSE = 6, CHEVRON = 7;
  private static final int SURFACE = Color.rgb(16, 35, 45);
  private static final int BORDER = Color.rgb(43, 69, 72);
  private static final int TEXT = Color.rgb(237, 245, 241);
  private static final int MUTED = Color.rgb(163, 183, 180);
  private static final int LIME = Color.rgb(195, 250, 102);
  /**
   * Root view that fills the window. A tap on it outside the card dismisses the sheet.
   */
  private final Overlay overlay;
  /**
   * Column inside the scrolling card that every builder method appends to.
   */
  private final LinearLayout content;

  AppToolsSheet(Activity activity, String title, String subtitle, int icon) {
    super(activity, android.R.style.Theme_Material_NoActionBar);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setTitle(title);
    setCancelable(true);
    setCanceledOnTouchOutside(true);
    overlay = new Overlay(activity);
    // Hidden from accessibility because the backdrop only dismisses the sheet. The close control
    // offers the same action to screen readers.
    overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    overlay.setPadding(dp(12), dp(12), dp(12), dp(12));
    overlay.setOnClickListener(view -> dismiss());
    ScrollView card = new ScrollView(activity);
    card.setFillViewport(false);
    // Clips the content to the rounded background, so rows scrolling under the corners are cut
    // off.
    card.setClipToOutline(true);
    card.setBackground(shape(SURFACE, 26, BORDER));
    card.setElevation(dp(14));
    card.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    card.setVerticalScrollBarEnabled(true);
    card.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    // A clickable card consumes its own taps, so they never reach the overlay's dismiss listener.
    card.setClickable(true);
    content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(18), dp(18), dp(14));
    card.addView(content, new FrameLayout.LayoutParams(-1, -2));
    overlay.card = card;
    // Anchored at the bottom centre. Overlay.onMeasure overwrites the width given here before each
    // measure.
    overlay.addView(card, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    // Pads the overlay by the system bar, cutout and keyboard insets plus 12dp, which keeps the
    // card clear of them. For example, a 96px navigation bar at density 2 gives a bottom padding
    // of 96 + 24 = 120px.
    overlay.setOnApplyWindowInsetsListener((view, rawInsets) -> {
      int left = 0, top = 0, right = 0, bottom = 0;
      // API 30 and later read typed insets, including the keyboard. Older versions use the system
      // window insets and widen each side to the cutout's safe inset where API 28 provides one.
      if (Build.VERSION.SDK_INT >= 30) {
        Insets insets = rawInsets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        left = insets.left;
        top = insets.top;
        right = insets.right;
        bottom = insets.bottom;
      } else {
        left = rawInsets.getSystemWindowInsetLeft();
        top = rawInsets.getSystemWindowInsetTop();
        right = rawInsets.getSystemWindowInsetRight();
        bottom = rawInsets.getSystemWindowInsetBottom();
        if (Build.VERSION.SDK_INT >= 28 && rawInsets.getDisplayCutout() != null) {
          DisplayCutout cutout = rawInsets.getDisplayCutout();
          left = Math.max(left, cutout.getSafeInsetLeft());
          top = Math.max(top, cutout.getSafeInsetTop());
          right = Math.max(right, cutout.getSafeInsetRight());
          bottom = Math.max(bottom, cutout.getSafeInsetBottom());
        }
      }
      view.setPadding(left + dp(12), top + dp(12), right + dp(12), bottom + dp(12));
      // Consumes the insets because this listener has already turned them into padding.
      return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : rawInsets.consumeSystemWindowInsets();
    });
    setContentView(overlay);
    Window window = getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The window background is transparent, so the dim behind it is the only backdrop shading.
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.64f);
      window.setWindowAnimations(0);
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);
      // Keeps the keyboard hidden on open and resizes the window when it does appear.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false);
      // Both branches let the window draw behind the system bars. That is why the insets listener
      // has to pad by hand.
      if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
      else window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      // Lets the window extend into short-edge cutouts. The cutout insets read by the listener
      // keep the card out of them.
      if (Build.VERSION.SDK_INT >= 28) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
      }
    }
    LinearLayout head = new LinearLayout(activity);
    head.setGravity(Gravity.CENTER_VERTICAL);
    IconView badge = new IconView(activity, icon, LIME);
    badge.setBackground(shape(Color.rgb(32, 59, 49), 15, Color.rgb(64, 91, 60)));
    head.addView(badge, new LinearLayout.LayoutParams(dp(44), dp(44)));
    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    text.addView(text(title, 20, TEXT, true));
    LinearLayout.LayoutParams subtitleParams =
        new LinearLayout.LayoutParams(-1, -2);
    subtitleParams.topMargin = dp(3);
    text.addView(text(subtitle, 12, MUTED, false), subtitleParams);
    // Zero width with weight 1 makes the title column take all the space between the badge and the
    // close control.
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
    textParams.leftMargin = dp(12);
    head.addView(text, textParams);
    // Control reports itself as a Button to accessibility services, so the close control is
    // announced as a button with this description.
    Control close = new Control(activity);
    close.setGravity(Gravity.CENTER);
    close.setContentDescription("ปิดหน้าต่าง");
    close.setBackground(ripple(Color.TRANSPARENT, 14));
    close.addView(new IconView(activity, CLOSE, MUTED), new LinearLayout.LayoutParams(
        dp(48), dp(48)));
    close.setOnClickListener(view -> dismiss());
    head.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
    content.addView(head, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Adds a muted section heading, with 20dp above it and 8dp below.
   */
  AppToolsSheet group(String label) {
    TextView heading = text(label, 12, MUTED, true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(20);
    params.bottomMargin = dp(8);
    content.addView(heading, params);
    return this;
  }

  /**
   * Appends a tappable row made of an icon badge, a title with a description, and a trailing
   * chevron. The CACHE icon is tinted amber, and every other icon is lime.
   */
  AppToolsSheet action(int icon, String title, String description, Runnable run) {
    Control row = new Control(getContext());
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dp(12), dp(12), dp(10), dp(12));
    row.setMinimumHeight(dp(72));
    row.setBackground(ripple(Color.rgb(20, 43, 53), 16));
    // The row carries the combined spoken label. For that reason the text column below hides its
    // children from accessibility, so the label is not read twice.
    row.setContentDescription(title + ". " + description);
    IconView badge = new IconView(getContext(), icon,
        icon == CACHE ? Color.rgb(226, 194, 127) : LIME);
    badge.setBackground(shape(Color.rgb(28, 53, 56), 12, Color.TRANSPARENT));
    row.addView(badge, new LinearLayout.LayoutParams(dp(40), dp(40)));
    LinearLayout text = new LinearLayout(getContext());
    text.setOrientation(LinearLayout.VERTICAL);
    text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    text.addView(text(title, 15, TEXT, true), new LinearLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(-1, -2);
    descriptionParams.topMargin = dp(3);
    text.addView(text(description, 12, MUTED, false), descriptionParams);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
    textParams.leftMargin = dp(12);
    textParams.rightMargin = dp(6);
    row.addView(text, textParams);
    row.addView(new IconView(getContext(), CHEVRON, MUTED), new LinearLayout.LayoutParams(dp(18), dp(24)));
    // Dismisses first and then runs the callback. A null run throws only here, on the click after
    // dismissing, not when the row is added.
    row.setOnClickListener(view -> {
      dismiss();
      run.run();
    });
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
    rowParams.bottomMargin = dp(7);
    content.addView(row, rowParams);
    return this;
  }

  /**
   * Adds muted body text with 4dp of extra line spacing and 18dp above it.
   */
  AppToolsSheet paragraph(String value) {
    TextView body = text(value, 14, MUTED, false);
    body.setLineSpacing(dp(4), 1f);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(18);
    content.addView(body, params);
    return this;
  }

  /**
   * Adds a warm-toned boxed message with a 1dp border, spaced 14dp below the previous view.
   */
  AppToolsSheet notice(String value) {
    TextView body = text(value, 13, Color.rgb(226, 211, 175), false);
    body.setLineSpacing(dp(3), 1f);
    body.setPadding(dp(14), dp(12), dp(14), dp(12));
    body.setBackground(shape(Color.rgb(49, 47, 36), 14, Color.rgb(83, 76, 48)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(14);
    content.addView(body, params);
    return this;
  }

  /**
   * Adds a two-line tile with a small muted label and a bold value, and 6dp of space below it.
   */
  AppToolsSheet detail(String label, String value) {
    LinearLayout row = new LinearLayout(getContext());
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPadding(dp(14), dp(10), dp(14), dp(10));
    row.setBackground(shape(Color.rgb(20, 43, 53), 12, Color.TRANSPARENT));
    row.addView(text(label, 11, MUTED, false), new LinearLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2);
    valueParams.topMargin = dp(2);
    row.addView(text(value, 14, TEXT, true), valueParams);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = dp(6);
    content.addView(row, params);
    return this;
  }

  /**
   * Adds the lime full-width button. Like action rows, it dismisses before running its callback.
   */
  AppToolsSheet primary(String label, Runnable run) {
    Button action = button(label, true);
    action.setOnClickListener(view -> {
      dismiss();
      run.run();
    });
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(20);
    content.addView(action, params);
    return this;
  }

  /**
   * Adds a dark full-width button that only dismisses the sheet.
   */
  AppToolsSheet closeAction(String label) {
    Button action = button(label, false);
    action.setOnClickListener(view -> dismiss());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(12);
    content.addView(action, params);
    return this;
  }

  @Override
  public void show() {
    super.show();
    Window window = getWindow();
    if (window != null) window.setLayout(-1, -1);
    overlay.requestApplyInsets();
  }

  /**
   * Both setMinHeight and setMinimumHeight are set to 48dp, because the TextView and View minimums
   * are separate values.
   */
  private Button button(String label, boolean primary) {
    Button action = new Button(getContext());
    action.setText(label);
    action.setAllCaps(false);
    action.setTextSize(14);
    action.setTypeface(getContext().getResources().getFont(R.font.plex_medium));
    action.setTextColor(primary ? Color.rgb(19, 36, 24) : TEXT);
    action.setMinHeight(dp(48));
    action.setMinimumHeight(dp(48));
    action.setPadding(dp(16), dp(12), dp(16), dp(12));
    action.setBackground(ripple(primary ? LIME : Color.rgb(22, 44, 53), 14));
    return action;
  }

  /**
   * size is in scaled pixels, which is TextView's default unit. strong selects the medium font,
   * and otherwise the regular font is used.
   */
  private TextView text(String value, int size, int color, boolean strong) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    int weight = strong ? R.font.plex_medium : R.font.plex_regular;
    view.setTypeface(getContext().getResources().getFont(weight));
    view.setGravity(Gravity.START);
    view.setIncludeFontPadding(true);
    return view;
  }

  /**
   * Rounds value times the display density. For example, 12dp at density 2.75 gives 33px.
   */
  private int dp(int value) {
    return Math.round(value * getContext().getResources().getDisplayMetrics().density);
  }

  /**
   * Rounded rectangle with a radius in dp. A TRANSPARENT stroke means no border; any other colour
   * draws a 1dp border.
   */
  private GradientDrawable shape(int color, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * A lime ripple at alpha 35 over a rounded fill. The mask uses -1, an opaque colour, so the
   * ripple is clipped to the same corners.
   */
  private RippleDrawable ripple(int color, int radius) {
    return new RippleDrawable(ColorStateList.valueOf(Color.argb(35, 195, 250, 102)),
        shape(color, radius, Color.TRANSPARENT), shape(-1, radius, Color.TRANSPARENT));
  }

  /**
   * Horizontal row that can be clicked and focused, and is announced to accessibility services as
   * a Button.
   */
  private static final class Control extends LinearLayout {
    Control(Context context) {
      super(context);
      setOrientation(HORIZONTAL);
      setClickable(true);
      setFocusable(true);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
      super.onInitializeAccessibilityNodeInfo(info);
      info.setClassName(Button.class.getName());
    }
  }

  /**
   * Inner class, not static, so it can use the sheet's dp conversion.
   */
  private final class Overlay extends FrameLayout {
    ScrollView card;

    Overlay(Context context) {
      super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Sets the card width before measuring: the smaller of 560dp and the width inside the
      // padding, never below zero. For example, 1080px with 66px padding on each side at density
      // 2.75 gives min(1540, 948) = 948.
      if (card != null) {
        int available = MeasureSpec.getSize(widthMeasureSpec)
            - getPaddingLeft() - getPaddingRight();
        card.getLayoutParams().width = Math.max(0, Math.min(dp(560), available));
      }
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Draws one icon constant in a single colour. It is hidden from accessibility because the row or
   * control around it carries the label.
   */
  private static final class IconView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int icon;
    private final int color;

    IconView(Context context, int icon, int color) {
      super(context);
      this.icon = icon;
      this.color = color;
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The icon fills 55% of the shorter side, 42% for CLOSE and 85% for CHEVRON. The canvas is
      // centred and scaled so drawing runs from 0 to 24. For example, a 40px view gives a 22px
      // square offset by 9px, at a scale of about 0.917.
      float side = Math.min(getWidth(), getHeight()) * 0.55f;
      if (icon == CLOSE) side = Math.min(getWidth(), getHeight()) * 0.42f;
      if (icon == CHEVRON) side = Math.min(getWidth(), getHeight()) * 0.85f;
      canvas.save();
      canvas.translate((getWidth() - side) / 2f, (getHeight() - side) / 2f);
      canvas.scale(side / 24f, side / 24f);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      // The width is in grid units, so the stroke scales with the icon.
      paint.setStrokeWidth(1.8f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      if (icon == TOOLS) {
        // x and y each take the values 3 and 14, which draws four 7-unit squares in a 2x2 grid.
        for (int x = 3; x <= 14; x += 11) for (int y = 3; y <= 14; y += 11) {
          canvas.drawRoundRect(new RectF(x, y, x + 7, y + 7), 2f, 2f, paint);
        }
      } else if (icon == INFO) {
        canvas.drawCircle(12f, 12f, 9f, paint);
        line(canvas, 12f, 11f, 12f, 17f);
        // Switches to fill only for the dot, after the outlined circle and stem have been drawn.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(12f, 7.5f, 1.1f, paint);
      } else if (icon == REFRESH) {
        // The 285-degree sweep starting at -35 degrees leaves a gap at the upper right. The
        // arrowhead path is drawn in that gap.
        canvas.drawArc(new RectF(4, 4, 20, 20), -35f, 285f, false, paint);
        path(canvas, 20f, 3f, 20f, 9f, 14f, 9f);
      } else if (icon == CACHE) {
        path(canvas, 3f, 13f, 13f, 3f, 21f, 11f, 11f, 21f, 8f, 21f, 3f, 16f, 3f, 13f);
        line(canvas, 8f, 8f, 16f, 16f);
        line(canvas, 11f, 21f, 21f, 21f);
      } else if (icon == MAIL) {
        canvas.drawRoundRect(new RectF(3f, 5f, 21f, 19f), 3f, 3f, paint);
        path(canvas, 4f, 7f, 12f, 13f, 20f, 7f);
      } else if (icon == EXTERNAL) {
        path(canvas, 10f, 4f, 5f, 4f, 4f, 5f, 4f, 19f, 5f, 20f, 19f, 20f, 20f, 19f, 20f, 14f);
        path(canvas, 14f, 3f, 21f, 3f, 21f, 10f);
        line(canvas, 21f, 3f, 10f, 14f);
      } else if (icon == CLOSE) {
        line(canvas, 6f, 6f, 18f, 18f);
        line(canvas, 18f, 6f, 6f, 18f);
      } else if (icon == CHEVRON) {
        path(canvas, 9f, 5f, 16f, 12f, 9f, 19f);
      }
      canvas.restore();
    }

    private void line(Canvas canvas, float sx, float sy, float ex, float ey) {
      canvas.drawLine(sx, sy, ex, ey, paint);
    }

    /**
     * points holds x,y pairs. The first pair moves the pen and each later pair draws a line to
     * that point, so an odd count throws.
     */
    private void path(Canvas canvas, float... points) {
      Path path = new Path();
      path.moveTo(points[0], points[1]);
      for (int index = 2; index < points.length; index += 2) {
        path.lineTo(points[index], points[index + 1]);
      }
      canvas.drawPath(path, paint);
    }
  }
}
