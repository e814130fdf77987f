/*
 * Shows a pairing QR bitmap centred in a frame and sizes it as a square while the frame is
 * measured.
 */
package com.syverio.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class PairingQrView extends FrameLayout {
    final ImageView image; PairingQrView(Context context, Bitmap bitmap) {
        super(context); image = new ImageView(context); image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("Pairing QR for SideOut on iPad");
        // The 1×1 size is only a starting value; onMeasure replaces it on every pass.
        addView(image, new LayoutParams(1, 1, android.view.Gravity.CENTER)); }
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        // Square QR, at most 240dp, leaving a 32dp margin inside the smaller side.
        int size = Math.max(1, Math.min(Math.round(240f * density), Math.min(width, height) - Math.round(32f * density)));
        LayoutParams params = (LayoutParams) image.getLayoutParams(); params.width = size; params.height = size;
        // The child's size is changed before super.onMeasure, so the child is measured at the new
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec); }
}
