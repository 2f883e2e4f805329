/*
 * Holds the fixed passphrase bytes that CustomCrypto uses when server configuration is not
 * allowed.
 */
package app.network;

public class CryptoKeys {
  private final static byte[] keyBytes = "CRYPTO_KEY_PLACEHOLDER".getBytes();

  public static byte[] getKey() {
    return keyBytes;
  }
}
