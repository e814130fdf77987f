/*
 * Stands for Network.openConnection as Android does it (the uploader's part PUT). Robolectric's
 * Network resolves names through InetAddress.getAllByNameOnNet, which exists only on Android
 * (NoSuchMethodError here), so this shadow resolves through InetAddress's own methods. And the
 * okhttp behind it takes the platform's default HostnameVerifier, which on this JVM refuses every
 * name, so HTTPS connections get Android's default, OkHostnameVerifier. Registered for every test
 * in src/test/resources/robolectric.properties.
 */
package com.syverio.live.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Network;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Network.class)
public class UploadNetworkShadow extends ShadowNetwork {
  @RealObject private Network network;

  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException { return InetAddress.getAllByName(host); }

  @Implementation
  protected InetAddress getByName(String host) throws UnknownHostException { return InetAddress.getByName(host); }

  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    URLConnection connection = reflector(Real.class, network).openConnection(url);
    if (connection instanceof HttpsURLConnection) ((HttpsURLConnection) connection).setHostnameVerifier(OkHostnameVerifier.INSTANCE);
    return connection;
  }

  /** Network's own openConnection, past this shadow. */
  @ForType(Network.class)
  interface Real {
    @Direct URLConnection openConnection(URL url) throws IOException;
  }
}
