/*
 * Runs a small HTTPS server on a free local port that answers one request per connection by
 * passing it to a Host and writing back its Reply. The constructor creates or reuses an EC key
 * pair in AndroidKeyStore, publishes the SHA-256 fingerprint of its certificate, binds the
 * listener and starts an accept thread. The accept thread hands each socket to a pool of three
 * workers that run serve. The shared sockets set lets close() abort connections that are queued or
 * in progress. serve parses a strict subset of HTTP/1.1 with Content-Length bodies and answers
 * with Connection: close.
 */
package com.syverio.live;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/**
 * Serves the local camera API over TLS with an EC identity held in AndroidKeyStore.
 * The private key never leaves the key store; only the certificate fingerprint is exposed.
 */
final class CameraLinkServer implements Closeable {
  /**
   * Bound to port 0 with a backlog of 6, so the system picks the port, which is then read into
   * port.
   */
  private final SSLServerSocket listener;
  /**
   * Three fixed threads and a queue of six waiting connections. Past that, execute throws
   * RejectedExecutionException, and the accept loop closes the socket.
   */
  private final ThreadPoolExecutor workers =
      new ThreadPoolExecutor(3, 3, 0L, TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(6));
  /**
   * Every accepted socket is listed from before it is handed to a worker until serve's finally
   * removes it.
   */
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
  final int port;
  /**
   * Lowercase hex of the SHA-256 of the DER certificate, so always 64 characters.
   */
  final String fingerprint;
  /**
   * Volatile so the accept thread sees the flag that close() sets.
   */
  private volatile boolean closed;

  CameraLinkServer(Host host) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    String alias = "sideout-local-camera-ec-v1";
    // The key pair is created only when the alias is absent, so later instances reuse the same
    // certificate and get the same fingerprint.
    if (!keyStore.containsAlias(alias)) {
      KeyPairGenerator generator =
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      generator.initialize(
          new KeyGenParameterSpec.Builder(
                  alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
              .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
              .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
              .setCertificateSubject(new X500Principal("CN=SideOut Local Camera"))
              .setCertificateSerialNumber(BigInteger.ONE)
              .setCertificateNotBefore(new Date(1_577_836_800_000L))
              .setCertificateNotAfter(new Date(2_208_988_800_000L))
              .build());
      generator.generateKeyPair();
    }
    final PrivateKey key = (PrivateKey) keyStore.getKey(alias, null);
    final X509Certificate certificate =
        (X509Certificate) keyStore.getCertificate(alias);
    fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(
        certificate.getEncoded()));
    // Only the server side is served. The alias is offered just for key type "EC", so the
    // handshake can only pick suites that sign with this key.
    X509KeyManager keyManager = new X509KeyManager() {
      @Override
      public String[] getClientAliases(String keyType, Principal[] issuers) {
        return null;
      }

      @Override
      public String chooseClientAlias(String[] types, Principal[] issuers,
          Socket socket) {
        return null;
      }

      @Override
      public String[] getServerAliases(String keyType, Principal[] issuers) {
        return "EC".equals(keyType) ? new String[] {alias} : null;
      }

      @Override
      public String chooseServerAlias(String keyType, Principal[] issuers,
          Socket socket) {
        return "EC".equals(keyType) ? alias : null;
      }

      @Override
      public X509Certificate[] getCertificateChain(String requestedAlias) {
        return alias.equals(requestedAlias)
            ? new X509Certificate[] {certificate}
            : null;
      }

      @Override
      public PrivateKey getPrivateKey(String requestedAlias) {
        return alias.equals(requestedAlias) ? key : null;
      }
    };
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    // No trust managers are passed, and nothing here asks clients for certificates.
    context.init(new KeyManager[] {keyManager}, null, new SecureRandom());
    listener = (SSLServerSocket) context.getServerSocketFactory()
        .createServerSocket(0, 6);
    listener.setEnabledProtocols(new String[] {"TLSv1.2"});
    port = listener.getLocalPort();
    // Accepts until closed is set. Each socket gets an 8 second read timeout, so a stalled client
    // holds a worker for at most that long per read.
    new Thread(() -> {
      while (!closed) {
        try {
          Socket socket = listener.accept();
          socket.setSoTimeout(8_000);
          sockets.add(socket);
          try {
            workers.execute(() -> serve(socket, host));
          } catch (RejectedExecutionException ignored) {
            sockets.remove(socket);
            socket.close();
          }
        } catch (IOException ignored) {
          // accept fails once close() has shut the listener, and the flag ends the thread. Any
          // other I/O failure just loops to the next accept.
          if (closed) return;
        }
      }
    }, "SideOut camera TLS").start();
  }

  interface Host {
    Reply handle(String method, String target, String auth, JSONObject body)
        throws Exception;
  }

  /**
   * Exactly one of bytes and file is non-null. serve checks file first when it picks the length and
   * the body source.
   */
  static final class Reply {
    final int code;
    final byte[] bytes;
    final File file;
    final String type;

    Reply(int code, JSONObject body) {
      this.code = code;
      bytes = body.toString().getBytes(StandardCharsets.UTF_8);
      file = null;
      type = "application/json";
    }

    Reply(byte[] jpeg) {
      code = 200;
      bytes = jpeg;
      file = null;
      type = "image/jpeg";
    }

    Reply(File video) {
      code = 200;
      bytes = null;
      file = video;
      type = "video/mp4";
    }
  }

  private void serve(Socket socket, Host host) {
    try (Socket ignored = socket) {
      InputStream in = socket.getInputStream();
      // A valid request line such as "GET /status HTTP/1.1" splits into three parts. Any other
      // method, version or shape closes the socket without a response.
      String[] requestLine = line(in, 2_048).split(" ");
      if (requestLine.length != 3 || !requestLine[2].equals("HTTP/1.1") ||
          (!requestLine[0].equals("GET") && !requestLine[0].equals("POST"))) {
        return;
      }
      Map<String, String> headers = new HashMap<>();
      // Counts header characters without CRLF. Each line may hold up to 4095 characters, and
      // passing 12000 in total ends the request.
      int headerBytes = 0;
      while (true) {
        String item = line(in, 4_096);
        headerBytes += item.length();
        if (headerBytes > 12_000) return;
        if (item.isEmpty()) break;
        int colon = item.indexOf(':');
        // A line without a name before the colon, or a repeated name compared case-insensitively,
        // ends the request unanswered.
        if (colon < 1 || headers.put(item.substring(0, colon).toLowerCase(Locale.ROOT),
            item.substring(colon + 1).trim()) != null) return;
      }
      // Only Content-Length bodies are read; any Transfer-Encoding is refused.
      if (headers.containsKey("transfer-encoding")) return;
      // A missing header means no body. A non-numeric value throws NumberFormatException, which
      // the catch below swallows, so the client gets no reply.
      int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
      if (length < 0) return;
      if (length > 8_192) return;
      byte[] body = new byte[length];
      // Blocks until all length bytes arrive. An early end throws EOFException.
      new DataInputStream(in).readFully(body);
      // An empty body becomes an empty JSON object. Invalid JSON throws and ends the request
      // unanswered.
      JSONObject json = length == 0
          ? new JSONObject()
          : new JSONObject(new String(body, StandardCharsets.UTF_8));
      Reply reply = host.handle(requestLine[0], requestLine[1],
          headers.getOrDefault("authorization", ""), json);
      OutputStream out = socket.getOutputStream();
      long contentLength =
          reply.file != null ? reply.file.length() : reply.bytes.length;
      // The reason phrase is always "Response" whatever the code. Connection: close matches the
      // single request served per socket.
      out.write(("HTTP/1.1 " + reply.code + " Response\r\n" +
          "Content-Type: " + reply.type + "\r\nContent-Length: " +
          contentLength + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      if (reply.file == null) {
        out.write(reply.bytes);
      } else {
        // The file is streamed in 64 KiB chunks, so a video is never held in memory whole.
        try (FileInputStream input = new FileInputStream(reply.file)) {
          byte[] chunk = new byte[64 * 1024];
          int read;
          while ((read = input.read(chunk)) != -1) out.write(chunk, 0, read);
        }
      }
      out.flush();
    } catch (Exception e) {
      // Only TLS failures are logged. Timeouts, parse errors and Host exceptions are dropped
      // silently.
      if (e instanceof SSLException) {
        Log.w("SideOutCameraTLS", "Local camera TLS handshake failed", e);
      }
    } finally {
      sockets.remove(socket);
    }
  }

  /**
   * Reads one byte at a time, so nothing past the line is buffered and the body can be read from
   * the same stream afterwards. Each line must end in CRLF; a bare LF throws. With a limit of
   * 2048, at most 2047 characters come back before the CR.
   */
  private static String line(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int value; (value = in.read()) != -1; ) {
      if (value == '\n') {
        byte[] bytes = out.toByteArray();
        if (bytes.length == 0 || bytes[bytes.length - 1] != '\r') {
          throw new IOException("Malformed header");
        }
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.US_ASCII);
      }
      if (out.size() >= limit) throw new IOException("Header too long");
      out.write(value);
    }
    throw new EOFException();
  }

  /**
   * Two lowercase digits per byte, for example 0x0A becomes "0a". The & 0xff keeps negative bytes
   * from sign-extending.
   */
  static String hex(byte[] bytes) {
    StringBuilder text = new StringBuilder();
    for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  /**
   * 32 SecureRandom bytes give 64 hex characters.
   */
  static String secret() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    return hex(bytes);
  }

  /**
   * Setting the flag first lets the accept thread exit when listener.close() unblocks it. Closing
   * the sockets interrupts blocked reads and also covers queued tasks that shutdownNow drops.
   */
  @Override
  public void close() {
    closed = true;
    try { listener.close(); } catch (IOException ignored) {}
    for (Socket socket : sockets) {
      try { socket.close(); } catch (IOException ignored) {}
    }
    workers.shutdownNow();
  }
}
