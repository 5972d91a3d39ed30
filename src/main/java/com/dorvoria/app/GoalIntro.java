/*
 * Shows a full-screen intro overlay that plays a muted bundled video and then removes itself. A
 * poster image covers the video until the first frame renders, and a scrim, brand bar with a skip
 * button, and caption sit on top. play must be called once after the overlay is attached; it
 * stores the completion callback and arms a 7.5 s deadline. Finishing the video, a playback error,
 * a failed URI, the deadline or the skip button all lead to dismiss, which runs once, detaches the
 * overlay and then invokes the callback.
 */
package com.dorvoria.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

final class GoalIntro extends FrameLayout {
  private final Runnable deadline = this::dismiss;
  private final VideoView video;
  private final ImageView poster;
  private Runnable finished;
  private boolean closed;

  GoalIntro(Context context) {
    super(context);
    setBackgroundColor(Color.rgb(4, 17, 27));
    // Being clickable makes the overlay consume touches, so taps do not fall through to views
    // beneath it while the intro is showing.
    setClickable(true);
    setFocusable(true);

    video = new VideoView(context);
    video.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    // With no audio-focus request, starting the video does not interrupt audio that other apps are
    // playing.
    video.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
    // FrameLayout draws children in the order they were added, so the video sits at the bottom,
    // the poster hides it, and the scrim, top bar and caption stack above both.
    addView(video, new LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
      Gravity.CENTER));

    poster = new ImageView(context);
    poster.setImageResource(R.drawable.goal_intro_poster);
    poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
    poster.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(poster, new LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));

    View scrim = new View(context);
    // The gradient is dark at the top and bottom and clear in the middle, so the brand bar and
    // caption stay readable over the footage.
    scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
      0xc904111b,
      0x0004111b,
      0x0004111b,
      0xf204111b
    }));
    scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(scrim, new LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout topBar = new LinearLayout(context);
    topBar.setGravity(Gravity.CENTER_VERTICAL);
    topBar.setPadding(dp(18), dp(16), dp(18), 0);
    ImageView mark = new ImageView(context);
    mark.setImageResource(R.drawable.signature_mark);
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    topBar.addView(mark, new LinearLayout.LayoutParams(dp(34), dp(34)));
    TextView brandLabel = text("Kickoff Studio", 13, 0xfff2f5e9);
    brandLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    brandLabel.setTypeface(getResources().getFont(R.font.plex_bold));
    brandLabel.setPadding(dp(8), 0, 0, 0);
    // A zero width with weight 1 makes the label take all the leftover row width, which pushes the
    // skip button to the far end.
    topBar.addView(brandLabel, new LinearLayout.LayoutParams(0, dp(48), 1));
    Button skipButton = new Button(context);
    skipButton.setText("ข้ามอินโทร  ↗");
    skipButton.setTextSize(12);
    skipButton.setAllCaps(false);
    skipButton.setTextColor(0xffeaf4dc);
    // Both minimum widths are cleared because Button keeps its own default minimum, and the pill
    // would otherwise grow wider than its text plus padding.
    skipButton.setMinWidth(0);
    skipButton.setMinimumWidth(0);
    skipButton.setPadding(dp(12), 0, dp(12), 0);
    GradientDrawable buttonBackground = new GradientDrawable();
    buttonBackground.setColor(0xd0061923);
    buttonBackground.setStroke(dp(1), 0xff698067);
    buttonBackground.setCornerRadius(dp(24));
    skipButton.setBackground(buttonBackground);
    skipButton.setOnClickListener(view -> dismiss());
    topBar.addView(skipButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
    addView(topBar, new LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.TOP));

    LinearLayout caption = new LinearLayout(context);
    caption.setOrientation(LinearLayout.VERTICAL);
    caption.setGravity(Gravity.CENTER);
    caption.setPadding(dp(20), dp(18), dp(20), dp(30));
    TextView kicker = text("MATCHDAY STARTS HERE", 9, 0xffc7e997);
    kicker.setLetterSpacing(0.18f);
    caption.addView(kicker);
    TextView headline = text("ทุกเกม มีจังหวะของคุณ", 24, 0xfff5f7ee);
    headline.setTypeface(getResources().getFont(R.font.plex_bold));
    headline.setPadding(0, dp(12), 0, dp(6));
    caption.addView(headline);
    caption.addView(text("พร้อมอ่านเกมถัดไป", 12, 0xffafc7be));
    TextView footnote = text("วิดีโอไม่มีเสียง · ข้ามได้ทันที", 10, 0xffa0b7ac);
    footnote.setPadding(0, dp(24), 0, 0);
    caption.addView(footnote);
    addView(caption, new LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
      Gravity.BOTTOM));
    // Giving the skip button initial focus means keyboard or D-pad users can dismiss the intro
    // straight away.
    skipButton.requestFocus();
  }

  private int dp(int value) {
    // Converts density-independent units to pixels with rounding; for example, at density 2.75,
    // dp(18) gives 49.5, which rounds to 50.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String content, int size, int color) {
    TextView view = new TextView(getContext());
    view.setText(content);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setGravity(Gravity.CENTER);
    return view;
  }

  void play(Runnable callback) {
    finished = callback;
    // The deadline caps the intro at 7.5 s even if the video stalls or never prepares; dismiss
    // cancels it.
    postDelayed(deadline, 7_500L);
    video.setOnPreparedListener(player -> {
      // The guard stops a prepare that arrives after a dismiss from starting playback on a
      // detached overlay.
      if (closed) return;
      // Setting both channels to zero volume keeps the video silent.
      player.setVolume(0f, 0f);
      player.setLooping(false);
      video.start();
    });
    video.setOnInfoListener((player, what, extra) -> {
      // The poster is hidden only once a real frame is on screen, so there is no blank flash while
      // the video loads.
      if (!closed && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) poster.setVisibility(View.GONE);
      // Returning false leaves the info event unhandled, so VideoView's own handling continues.
      return false;
    });
    video.setOnCompletionListener(player -> dismiss());
    video.setOnErrorListener((player, what, extra) -> {
      dismiss();
      // Returning true marks the error as handled, which stops VideoView from showing its own
      // error dialog; the overlay simply closes.
      return true;
    });
    try {
      // The android.resource URI addresses the raw video resource by its numeric id within this
      // package.
      video.setVideoURI(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.goal_intro));
    } catch (RuntimeException exception) {
      // If the URI cannot be set, the overlay closes immediately, so the callback still runs.
      dismiss();
    }
  }

  void dismiss() {
    // The closed flag makes dismiss idempotent, because several triggers (deadline, completion,
    // error, skip) can fire for the same intro.
    if (closed) return;
    closed = true;
    removeCallbacks(deadline);
    // Listeners are cleared before playback stops, so any late completion or error events cannot
    // re-enter this method.
    video.setOnPreparedListener(null);
    video.setOnInfoListener(null);
    video.setOnCompletionListener(null);
    video.setOnErrorListener(null);
    try {
      // Exceptions from stopping playback are swallowed so that detaching the overlay and running
      // the callback always happen.
      video.stopPlayback();
    } catch (RuntimeException ignored) {
    }
    if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    Runnable callback = finished;
    // The callback field is cleared before the callback runs, so it can fire at most once.
    finished = null;
    if (callback != null) callback.run();
  }
}
