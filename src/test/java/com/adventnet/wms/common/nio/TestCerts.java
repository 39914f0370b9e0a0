/*
 * Builds the test key material lazily in a temporary directory by running keytool, and turns a
 * per-name JKS key store into a server-side SSLContext for the test servers. dir() does all
 * keytool work on its first call and caches the directory, and serverContext calls dir() itself,
 * so either may be called first.
 */
package com.adventnet.wms.common.nio;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Self-signed server certificates for CN=localhost and CN=other.test, made once per run with the
 * JDK's keytool, both also put into DIR/lib/security/cacerts (password changeit): the trust store
 * that the client trust managers load from the "jre.home" DIR.
 */
public class TestCerts {
  private static File dir;

  /**
   * Synchronized so two first calls cannot run keytool twice into the same store.
   */
  public static synchronized File dir() throws Exception {
    if (dir == null) {
      File d = Files.createTempDirectory("nio-certs").toFile();
      File security = new File(d, "lib/security");
      // lib/security must exist before keytool writes cacerts there.
      security.mkdirs();
      for (String cn : new String[] {"localhost", "other.test"}) {
        // Each name gets its own key store, key pair and 2-day certificate, all under the password
        // "secret".
        keytool("-genkeypair", "-alias", cn, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn,
            "-validity", "2", "-storetype", "JKS", "-keystore", d + "/" + cn + ".jks", "-storepass", "secret",
            "-keypass", "secret");
        keytool("-exportcert", "-alias", cn, "-keystore", d + "/" + cn + ".jks", "-storepass", "secret", "-file",
            d + "/" + cn + ".cer");
        // keytool creates cacerts on the first import and adds the second certificate to it.
        keytool("-importcert", "-noprompt", "-alias", cn, "-file", d + "/" + cn + ".cer", "-storetype", "JKS",
            "-keystore", security + "/cacerts", "-storepass", "changeit");
      }
      // Set only after every step succeeds, so a keytool failure leaves dir null and a later call
      // starts over in a new directory.
      dir = d;
    }
    return dir;
  }

  /** a server context that presents the certificate of cn */
  public static SSLContext serverContext(String cn) throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    FileInputStream in = new FileInputStream(new File(dir(), cn + ".jks"));
    ks.load(in, "secret".toCharArray());
    in.close();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, "secret".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Only the key managers matter here; null trust managers and random take the provider
    // defaults.
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  private static void keytool(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    // Runs the keytool of the JDK running the tests.
    cmd[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, cmd, 1, args.length);
    // Standard error is merged so a failure message shows keytool's complaint; one read of up to
    // 8192 bytes is kept for it.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out = new byte[8192];
    int n = p.getInputStream().read(out);
    // A nonzero exit code becomes an exception carrying that output, or nothing if the read got no
    // bytes.
    if (p.waitFor() != 0) {
      throw new IllegalStateException("keytool failed: " + (n > 0 ? new String(out, 0, n) : ""));
    }
  }
}
