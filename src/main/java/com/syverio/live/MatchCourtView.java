/*
 * Draws a court with the net across its middle and places a player button on the lower half for
 * each of the first six roster entries. Each button's zone comes from game.tracking.zone for its
 * slot and the current rotation. The zone is stored in the button's tag at construction and read
 * back in onLayout to position the button. Tapping a button passes that player's id to
 * selectPlayer.
 */
package com.syverio.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syverio.live.core.MatchLedger;
import com.syverio.live.core.MatchTracking;

import java.util.function.Consumer;

final class MatchCourtView extends FrameLayout {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final MatchLedger game;

  MatchCourtView(Context context, MatchLedger game, String selected, Consumer<String> selectPlayer) {
    super(context);
    this.game = game;
    setWillNotDraw(false);
    setBackground(SideoutUi.background(context, 0xFF20372A, 18));
    setPadding(0, 0, 0, 0);
    // Rosters longer than six contribute only their first six players; slots passed to zone are
    // numbered 1 to 6.
    for (int index = 0; index < Math.min(6, game.tracking.roster().size()); index++) {
      MatchTracking.Player player = game.tracking.roster().get(index);
      Button marker = SideoutUi.button(context, player.number,
          player.id.equals(selected), () -> selectPlayer.accept(player.id));
      // onLayout casts this tag to int, so it must hold an Integer for every marker.
      marker.setTag(game.tracking.zone(index + 1, game.score().rotation));
      marker.setTextSize(19);
      marker.setTypeface(null, Typeface.BOLD);
      marker.setPadding(0, 0, 0, 0);
      marker.setMinHeight(0);
      marker.setMinimumHeight(0);
      marker.setMinWidth(0);
      marker.setMinimumWidth(0);
      marker.setBackground(SideoutUi.background(context,
          player.id.equals(selected) ? 0xFFC9F226 : 0xFF344C39, 100));
      marker.setContentDescription("Select #" + player.number + " " + player.name + ", position " + marker.getTag());
      addView(marker);
    }
  }

  private int dp(int value) {
    return SideoutUi.dp(getContext(), value);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    boolean tablet = getResources().getConfiguration().screenWidthDp >= 800;
    // The height ignores the parent's spec: 520dp when the screen is at least 800dp wide,
    // otherwise 320dp.
    int height = dp(tablet ? 520 : 320);
    setMeasuredDimension(width, height);
    // Markers are squares of 64dp, shrunk to a fifth of the width on narrow views; for example,
    // 250px wide gives 50px when 64dp is larger than that.
    int size = Math.min(dp(64), width / 5);
    for (int index = 0; index < getChildCount(); index++) {
      getChildAt(index).measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    int width = right - left;
    int height = bottom - top;
    for (int index = 0; index < getChildCount(); index++) {
      View marker = getChildAt(index);
      int zone = (int) marker.getTag();
      // Zones 4 and 5 take the left column at 20% of the width, 3 and 6 the centre, and every
      // other zone the right at 80%. Zones 2 to 4 form the row at 64% of the height, and the rest
      // the row at 86%. Zone 3, for example, lands at (50%, 64%).
      float x = zone == 4 || zone == 5 ? 0.20f : zone == 3 || zone == 6 ? 0.50f : 0.80f;
      float y = zone >= 2 && zone <= 4 ? 0.64f : 0.86f;
      int size = marker.getMeasuredWidth();
      int centerX = Math.round(width * x);
      int centerY = Math.round(height * y);
      marker.layout(centerX - size / 2, centerY - size / 2, centerX - size / 2 + size, centerY - size / 2 + size);
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The court box is inset 7% on each side, 30dp from the top and 25dp from the bottom. The two
    // inner lines split it into thirds, and the net is drawn slightly wider than the box across
    // its vertical middle.
    float left = getWidth() * 0.07f;
    float right = getWidth() * 0.93f;
    float top = dp(30);
    float bottom = getHeight() - dp(25);
    float net = (top + bottom) / 2;
    paint.setColor(0xFF90A58F);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(dp(1));
    canvas.drawRect(left, top, right, bottom, paint);
    canvas.drawLine(left, top + (bottom - top) / 3f, right, top + (bottom - top) / 3f, paint);
    canvas.drawLine(left, bottom - (bottom - top) / 3f, right, bottom - (bottom - top) / 3f, paint);
    paint.setColor(0xFFC9F226);
    paint.setStrokeWidth(dp(2));
    canvas.drawLine(left - dp(8), net, right + dp(8), net, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(dp(12));
    paint.setColor(0xFFA1B0B5);
    canvas.drawText("OPPONENT", getWidth() / 2f, top + dp(25), paint);
    canvas.drawText("OUR COURT", getWidth() / 2f, bottom - dp(7), paint);
    paint.setColor(0xFFC9F226);
    paint.setTextSize(dp(10));
    canvas.drawText("NET", getWidth() / 2f, net - dp(8), paint);
  }
}
