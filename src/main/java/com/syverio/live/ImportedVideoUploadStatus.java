/*
 * Shows a one-line upload banner with a button that opens the imports screen for the uploader's
 * team. It is visible only while uploads run or wait to resume, and it refreshes through an
 * observer that is registered only while the view is attached.
 */
package com.syverio.live;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ImportedVideoUploadStatus extends LinearLayout {
  private final ImportedVideoUploader uploads;
  private final TextView status;
  /**
   * One stored Runnable goes to both observe and unobserve, so the listener that was added is the
   * one removed.
   */
  private final Runnable changed = this::refresh;

  ImportedVideoUploadStatus(Activity activity) {
    super(activity);
    uploads = ImportedVideoUploader.get(activity);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(16, 4, 16, 4);
    setBackgroundColor(0xFF18291C);
    status = SideoutUi.text(activity, "", 13, 0xFFF6F8F6);
    addView(status, new LayoutParams(0, -2, 1));
    addView(SideoutUi.button(activity, "Uploads", false,
        () -> activity.startActivity(new Intent(activity, ImportedVideoActivity.class)
            .putExtra("teamId", uploads.team).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))));
    refresh();
  }

  private void refresh() {
    setVisibility(uploads.running || uploads.needsResume ? VISIBLE : GONE);
    // While uploads are paused, the uploader's message is replaced by fixed text.
    status.setText(uploads.running ? uploads.message : "Uploads paused · resume anytime");
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    uploads.observe(changed);
  }

  @Override protected void onDetachedFromWindow() {
    uploads.unobserve(changed);
    super.onDetachedFromWindow();
  }
}
