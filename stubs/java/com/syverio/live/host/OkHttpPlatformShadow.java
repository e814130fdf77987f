/*
 * Stands for Conscrypt's answer to "which ALPN protocol did the TLS handshake choose", which
 * Android's okhttp (behind Network.openConnection, the uploader's part PUT) asks. With Conscrypt
 * off, the sockets are the JDK's, which answer "" when no protocol was chosen where Conscrypt
 * answers null; okhttp then failed with "Unexpected protocol: " instead of using HTTP/1.1.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package com.syverio.live.host;

import javax.net.ssl.SSLSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.okhttp.internal.Platform", isInAndroidSdk = false)
public class OkHttpPlatformShadow {
  @Implementation
  protected String getSelectedProtocol(SSLSocket socket) {
    String protocol = socket.getApplicationProtocol();
    return protocol == null || protocol.isEmpty() ? null : protocol;
  }
}
