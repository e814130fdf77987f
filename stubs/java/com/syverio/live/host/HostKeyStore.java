/*
 * Stand-in for Android's AndroidKeyStore provider, which Robolectric lacks. Entries live in memory
 * for the life of the JVM. The EC key pair generator reads a KeyGenParameterSpec, makes the pair
 * with the platform's own EC generator and stores it under the spec's alias with a self-signed
 * certificate carrying the spec's subject, serial number and validity.
 */
package com.syverio.live.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Registers KeyStore.AndroidKeyStore and KeyPairGenerator.EC under the name AndroidKeyStore. */
final class HostKeyStore extends Provider {
  static final String NAME = "AndroidKeyStore";
  private static final Map<String, KeyStore.PrivateKeyEntry> ENTRIES = new ConcurrentHashMap<>();

  HostKeyStore() {
    super(NAME, "1.0", "In-memory stand-in for AndroidKeyStore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyPairGenerator.EC", Generator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    /**
     * The stream and password are ignored here, while AndroidKeyStore rejects a non-null stream
     * with IllegalArgumentException.
     */
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) {
      KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
      return entry == null ? null : entry.getPrivateKey();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      KeyStore.PrivateKeyEntry entry = ENTRIES.get(alias);
      return entry == null ? null : entry.getCertificate();
    }
    // The app calls none of the members below.
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    /**
     * AndroidKeyStore deletes entries, lists aliases and reports its size, but here each of these
     * throws UnsupportedOperationException.
     */
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      // A spec of another type fails here with ClassCastException, where AndroidKeyStore throws
      // InvalidAlgorithmParameterException.
      spec = (KeyGenParameterSpec) params;
    }
    @Override public void initialize(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }

    @Override public KeyPair generateKeyPair() {
      try {
        // Asked for without a provider name: this provider is added last, so the platform's EC
        // generator answers.
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(spec.getAlgorithmParameterSpec());
        // This is an ordinary software pair with an exportable private key, unlike
        // AndroidKeyStore, whose private keys stay inside the keystore and give no encoded form.
        KeyPair pair = ec.generateKeyPair();
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                spec.getCertificateSerialNumber(), spec.getCertificateNotBefore(),
                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
        ENTRIES.put(spec.getKeystoreAlias(),
            new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {certificate}));
        return pair;
      } catch (Exception e) {
        throw new ProviderException(e);
      }
    }
  }
}
