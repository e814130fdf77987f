/*
 * The app's start command on this machine: launches MainActivity in Robolectric, its Android host,
 * with the team server and device stand-ins in place, prints the visible texts of the first screen and writes a
 * screenshot of it to target/sideout-home.png. Run it with the command in README.md; it is not
 * one of the tests (its name matches no test pattern).
 */
package com.syverio.live.host;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syverio.live.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class SideoutHost {
  @Test public void start() throws Exception {
    try (TeamServer server = TeamServer.start()) {
      Application app = RuntimeEnvironment.getApplication();
      CameraHost.install(app);
      UploadHost.wifi(app);
      // Stands in for the user answering Android's permission prompts.
      Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS);
      MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
      // Lets the account refresh reach the team server and come back before the screen is read.
      for (int i = 0; i < 40; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
      View root = home.getWindow().getDecorView();
      System.out.println("SideOut is running against the team server stand-in at " + server.origin + ". First screen:");
      print(root);
      root.measure(View.MeasureSpec.makeMeasureSpec(822, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1782, View.MeasureSpec.EXACTLY));
      root.layout(0, 0, 822, 1782);
      Bitmap shot = Bitmap.createBitmap(822, 1782, Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(shot));
      try (FileOutputStream output = new FileOutputStream("target/sideout-home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, output); }
      System.out.println("Screenshot: target/sideout-home.png");
    }
  }

  private static void print(View view) {
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
  }
}
