/*
 * The one entry point that puts the device stand-ins for the linked camera in place, for tests
 * and the host launcher alike; call it with the application before starting LinkedCameraActivity.
 * It registers the AndroidKeyStore stand-in, adds a rear camera (1280x720 within 1920x1080,
 * sensor at 90 degrees), gives the active network a private address as home Wi-Fi would, and
 * stands in for the hardware renderer that gives each TextureView its SurfaceTexture once its
 * activity shows. The hotspot and the recorder's file come from the shadows named in
 * robolectric.properties.
 */
package com.syverio.live.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.Bundle;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.security.Security;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class CameraHost {
  public static void install(Context context) {
    Security.removeProvider(HostKeyStore.NAME);
    Security.addProvider(new HostKeyStore());

    CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics lens = shadowOf(rear);
    lens.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    lens.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    lens.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080))
            .addOutputSize(new Size(1280, 720)).build());
    shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", rear);

    ConnectivityManager network = context.getSystemService(ConnectivityManager.class);
    LinkProperties links = new LinkProperties();
    links.addLinkAddress(new LinkAddress("192.168.1.23/24"));
    shadowOf(network).setLinkProperties(network.getActiveNetwork(), links);

    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityResumed(Activity activity) {
            View root = activity.getWindow().getDecorView();
            root.post(() -> surfaces(root));
          }
          @Override public void onActivityCreated(Activity activity, Bundle saved) {}
          @Override public void onActivityStarted(Activity activity) {}
          @Override public void onActivityPaused(Activity activity) {}
          @Override public void onActivityStopped(Activity activity) {}
          @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
          @Override public void onActivityDestroyed(Activity activity) {}
        });
  }

  private static void surfaces(View view) {
    if (view instanceof TextureView texture && !texture.isAvailable()
        && texture.getSurfaceTextureListener() != null) {
      SurfaceTexture surface = new SurfaceTexture(0);
      texture.setSurfaceTexture(surface);
      texture.getSurfaceTextureListener()
          .onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
    }
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) surfaces(group.getChildAt(i));
  }

  private CameraHost() {}
}
