/*
 * Draws the serving target court for the practice screen: the far court split into ServeTarget's
 * six zones with the target zone filled, the net, and the server's half with its service line and
 * the athlete's name. All geometry is ServeTarget's, as fractions of this view's width and height,
 * so a landing spot read from a touch rates exactly as the model rates it. A drag that starts
 * behind the net becomes a serve on release; holding a finger on a zone asks the listener to make
 * it the target. Nothing is stored here: the listener records and saves, and the practice screen
 * rebuilds this view after each serve.
 */
package com.syverio.live;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.syverio.live.core.ServeTarget;

final class ServingTargetCourt extends View {
    /**
     * serve gets each released drag; target gets a held zone and returns the zone actually stored,
     * which the court then marks.
     */
    interface Listener { void serve(ServeTarget.Landing landing); int target(int zone); }

    private static final int BG = 0xFF0E1A13, PANEL = 0xFF18291C, ACCENT = 0xFFC9F226, MUTED = 0xFFA1B0B5;
    /**
     * The service line sits as far behind the net as TOP sits in front of it, so both halves have
     * the same depth.
     */
    private static final double SERVICE_LINE = ServeTarget.NET + (ServeTarget.NET - ServeTarget.TOP);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String athlete;
    private final Listener listener;
    private int targetZone;
    /**
     * startX and startY hold the touch-down point; dragging is set for a touch that began behind
     * the net, and x and y follow it so the serve line can be drawn.
     */
    private float startX, startY, x, y;
    private boolean dragging;
    /**
     * Posted on a touch-down inside the court and removed by any release, cancel or move beyond
     * the touch slop, so only a still finger selects a zone.
     */
    private final Runnable hold = this::held;

    ServingTargetCourt(Context context, int zone, String athlete, Listener listener) {
        super(context);
        this.targetZone = zone; this.athlete = athlete; this.listener = listener;
        setContentDescription("Serving court. Drag from the service line to where the serve landed. Hold a zone to make it the target.");
        setFocusable(true);
    }

    /** Marks another target zone, for example after a zone button was tapped. */
    void target(int zone) { targetZone = zone; invalidate(); }

    private int dp(int value) { return SideoutUi.dp(getContext(), value); }

    /**
     * Full available width and a fixed 340 dp height, enough for both halves and the name.
     */
    @Override protected void onMeasure(int width, int height) { setMeasuredDimension(MeasureSpec.getSize(width), dp(340)); }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        c.drawColor(BG);
        double third = (ServeTarget.RIGHT - ServeTarget.LEFT) / 3;
        paint.setStyle(Paint.Style.FILL);
        // Each zone is filled from its own rectangle; its number comes from ServeTarget.zone at the
        // rectangle's centre, so the drawing always agrees with the model's numbering.
        for (int column = 0; column < 3; column++) for (int row = 0; row < 2; row++) {
            double left = ServeTarget.LEFT + column * third, top = row == 0 ? ServeTarget.TOP : ServeTarget.ATTACK_LINE;
            double bottom = row == 0 ? ServeTarget.ATTACK_LINE : ServeTarget.NET;
            int zone = ServeTarget.zone(left + third / 2, (top + bottom) / 2);
            paint.setColor(zone == targetZone ? ACCENT : PANEL);
            c.drawRect((float) (left * w), (float) (top * h), (float) ((left + third) * w), (float) (bottom * h), paint);
            caption(c, "" + zone, left + third / 2, (top + bottom) / 2, 22, zone == targetZone ? BG : 0xFFFFFFFF);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1)); paint.setColor(MUTED);
        for (int column = 1; column < 3; column++) line(c, ServeTarget.LEFT + column * third, ServeTarget.TOP, ServeTarget.LEFT + column * third, ServeTarget.NET);
        line(c, ServeTarget.LEFT, ServeTarget.ATTACK_LINE, ServeTarget.RIGHT, ServeTarget.ATTACK_LINE);
        paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(dp(2));
        c.drawRect((float) (ServeTarget.LEFT * w), (float) (ServeTarget.TOP * h), (float) (ServeTarget.RIGHT * w), (float) (SERVICE_LINE * h), paint);
        line(c, 0, ServeTarget.NET, 1, ServeTarget.NET);
        paint.setStyle(Paint.Style.FILL);
        caption(c, "NET", .5, ServeTarget.NET + .03, 11, 0xFFFFFFFF);
        caption(c, athlete + " · serve from the line", .5, SERVICE_LINE - .04, 12, ACCENT);
        // The serve in progress is drawn from the touch-down point to the finger.
        if (dragging) {
            paint.setColor(ACCENT); paint.setStrokeWidth(dp(3)); c.drawLine(startX, startY, x, y, paint);
            c.drawCircle(x, y, dp(8), paint);
        }
    }

    /** Endpoints are fractions of the view's width and height. */
    private void line(Canvas c, double ax, double ay, double bx, double by) {
        c.drawLine((float) (ax * getWidth()), (float) (ay * getHeight()), (float) (bx * getWidth()), (float) (by * getHeight()), paint);
    }

    private void caption(Canvas c, String text, double px, double py, int size, int color) {
        paint.setColor(color); paint.setTextSize(dp(size)); paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, (float) (px * getWidth()), (float) (py * getHeight() + dp(size) / 3f), paint);
    }

    /** Fraction of a length, clamped to 0–1 so a release past the edge still makes a Landing. */
    private static double fraction(float value, int length) { return Math.max(0, Math.min(1, value / length)); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // A disabled court ignores every touch, so a finished session or a server without reps
        // left cannot record.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x = event.getX(); startY = y = event.getY();
                // A touch behind the net starts a serve; one inside a zone may become a hold. The
                // parent is told not to intercept, so the page does not scroll instead.
                dragging = startY > ServeTarget.NET * getHeight();
                if (!dragging && ServeTarget.zone(fraction(startX, getWidth()), fraction(startY, getHeight())) != 0)
                    postDelayed(hold, ViewConfiguration.getLongPressTimeout());
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                x = event.getX(); y = event.getY();
                if (Math.hypot(x - startX, y - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) removeCallbacks(hold);
                if (dragging) invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(hold); getParent().requestDisallowInterceptTouchEvent(false);
                // A release within the touch slop of its start is a tap, not a serve.
                boolean serve = dragging && Math.hypot(event.getX() - startX, event.getY() - startY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                dragging = false; invalidate();
                if (serve) listener.serve(new ServeTarget.Landing(fraction(event.getX(), getWidth()), fraction(event.getY(), getHeight()), targetZone));
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(hold); dragging = false; invalidate(); getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    /** Runs when a finger has stayed on a zone for the long-press time. */
    private void held() {
        int zone = ServeTarget.zone(fraction(startX, getWidth()), fraction(startY, getHeight()));
        if (zone != 0 && isEnabled()) target(listener.target(zone));
    }

    @Override protected void onDetachedFromWindow() { removeCallbacks(hold); super.onDetachedFromWindow(); }
}
