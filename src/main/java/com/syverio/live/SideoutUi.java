/*
 * Shared view builders for screens that are not MainActivity: the same buttons, text, rounded
 * panels and action cards that MainActivity draws with its own helpers, plus the small icon shown
 * on cards and practice tiles. Nothing here adds a view to a parent; callers place what they get.
 */
package com.syverio.live;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class SideoutUi {
  private static final int BG = 0xFF0E1A13;
  private static final int PANEL = 0xFF18291C;
  private static final int ACCENT = 0xFFC9F226;
  private static final int MUTED = 0xFFA1B0B5;

  private SideoutUi() {}

  /**
   * Converts density-independent pixels to rounded pixels, as MainActivity.dp does.
   */
  static int dp(Context context, int value) { return Math.round(context.getResources().getDisplayMetrics().density * value); }

  /**
   * A rounded fill; a new drawable on each call, so recolouring one view leaves the others alone.
   */
  static GradientDrawable background(Context context, int color, int radiusDp) {
    GradientDrawable shape = new GradientDrawable(); shape.setColor(color); shape.setCornerRadius(dp(context, radiusDp)); return shape;
  }

  static TextView text(Context context, String value, int size, int color) {
    TextView view = new TextView(context); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
  }

  /**
   * A primary button is filled with the accent colour and dark text, like MainActivity.button;
   * screens also pass true to mark the selected tab or choice.
   */
  static Button button(Context context, String text, boolean primary, Runnable action) {
    Button b = new Button(context); b.setText(text); b.setTextSize(17); b.setAllCaps(false); b.setMinHeight(dp(context, 56)); b.setGravity(Gravity.CENTER);
    b.setTextColor(primary ? BG : 0xffffffff); b.setBackground(background(context, primary ? ACCENT : PANEL, 16));
    b.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10)); b.setOnClickListener(v -> action.run()); return b;
  }

  /**
   * A tappable card with the icon, a bold title and a muted detail line.
   */
  static LinearLayout action(Context context, String title, String detail, String icon, Runnable run) {
    LinearLayout card = new LinearLayout(context); card.setGravity(Gravity.CENTER_VERTICAL); card.setBackground(background(context, PANEL, 16));
    card.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
    card.addView(new Icon(context, icon), new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)));
    LinearLayout words = new LinearLayout(context); words.setOrientation(LinearLayout.VERTICAL); words.setPadding(dp(context, 14), 0, 0, 0);
    TextView name = text(context, title, 18, 0xffffffff); name.setTypeface(null, Typeface.BOLD); words.addView(name); words.addView(text(context, detail, 14, MUTED));
    card.addView(words, new LinearLayout.LayoutParams(0, -2, 1));
    card.setContentDescription(title + ". " + detail); card.setFocusable(true); card.setOnClickListener(v -> run.run()); return card;
  }

  /** One placeholder image per icon name; an unknown name shows the court. */
  static final class Icon extends ImageView {
    Icon(Context context, String name) {
      super(context);
      setImageResource(name.equals("upload") ? R.drawable.icon_upload : name.equals("video") ? R.drawable.icon_video
          : name.equals("stats") ? R.drawable.icon_stats : name.equals("play") ? R.drawable.icon_play
          : name.equals("team") ? R.drawable.icon_team : name.equals("calendar") ? R.drawable.icon_calendar
          : name.equals("book") ? R.drawable.icon_book : R.drawable.icon_court);
    }
  }
}
