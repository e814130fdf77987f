/*
 * Stand-in for the Wi-Fi service's local-only hotspot, whose callback Robolectric never calls.
 * startLocalOnlyHotspot posts onStarted with a reservation for a WPA2 network, as a phone does
 * once its soft AP is up; closing the reservation stops nothing, because nothing was started.
 */
package com.syverio.live.host;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class HostWifiManager extends ShadowWifiManager {
  static final String SSID = "AndroidShare_4172", PASSPHRASE = "v7rk2m9qa4tz";
  @RealObject private WifiManager real;

  @Implementation
  protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
    WifiManager.LocalOnlyHotspotReservation reservation = real.new LocalOnlyHotspotReservation(
        new SoftApConfiguration.Builder().setSsid(SSID)
            .setPassphrase(PASSPHRASE, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build());
    (handler != null ? handler : new Handler(Looper.getMainLooper()))
        .post(() -> callback.onStarted(reservation));
  }
}
