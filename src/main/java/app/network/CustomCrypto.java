/*
 * Produces the encrypted, URL-safe argument strings sent to the server, plus an uppercase MD5 hex
 * digest. encrypt takes its passphrase from the "cnkey" preference or from CryptoKeys, depending
 * on a boolean resource. It derives AES keys with PBKDF2 and encrypts the value, prefixed by a key
 * derived from the value itself, under an outer AES/CFB cipher. Any failure yields an empty string
 * instead of an exception.
 */
package app.network;

import android.content.Context;
import android.util.Base64;

import app.background.DiagnosticLog;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CustomCrypto {
  private static SecretKey deriveKey(final String password, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
    final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
    // Uses 1000 PBKDF2 iterations and a 128-bit output, so each derived key is 16 bytes of AES key
    // material.
    final PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1000, 128);
    return new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
  }

  private static byte[] toBytes(final String s) {
    return s.getBytes();
  }

  /**
   * Encodes as standard Base64, removes line breaks and swaps +, = and / for -, _ and ~, so the
   * result can go into a URL parameter unescaped.
   */
  private static String encodeUrlSafe(final byte[] bytes) {
    return Base64.encodeToString(bytes, Base64.DEFAULT)
      .replace("\n", "")
      .replace("+", "-")
      .replace("=", "_")
      .replace("/", "~");
  }

  public static String encrypt(final String value) {
    try {
      final byte[] keyBytes;
      // When the build allows server configuration, the passphrase is the "cnkey" preference; an
      // empty or missing value stops encryption with an empty result.
      if (CampusNetApplication.getAppContext().getResources().getBoolean(R.bool.isServerConfigurationAllowed)) {
        keyBytes = toBytes(CampusNetApplication
                                 .getAppContext()
                                 .getSharedPreferences("campusNet", Context.MODE_PRIVATE)
                                 .getString("cnkey", ""));

        if (keyBytes.length <= 0) {
          DiagnosticLog.logWarningDetail("CustomCrypto", "Key was not set in custom crypto class!");
          return "";
        }
      } else {
        keyBytes = CryptoKeys.getKey();
      }

      final String key = new String(keyBytes);

      final byte[] valueBytes = value.getBytes("utf-8");
      final SecureRandom secureRandom = new SecureRandom();

      final byte[] saltOuter = new byte[16];
      secureRandom.nextBytes(saltOuter);
      final SecretKey secretOuter = deriveKey(key, saltOuter);

      // The inner key uses the plaintext itself as salt, so identical values give identical inner
      // keys; its 16 bytes are written in front of the plaintext before outer encryption.
      final Key secretInner = deriveKey(key, valueBytes);

      final ByteArrayOutputStream outputStreamInner = new ByteArrayOutputStream();
      outputStreamInner.write(secretInner.getEncoded());
      outputStreamInner.write(valueBytes);

      final byte[] inputDataForOuterCypher = outputStreamInner.toByteArray();

      // CFB without padding keeps the ciphertext as long as its input: 16 key bytes plus the UTF-8
      // value, e.g. 26 bytes for a 10-byte value.
      final Cipher outerCypher = Cipher.getInstance("AES/CFB/NoPadding");
      final byte[] outerInitVector = new byte[outerCypher.getBlockSize()];
      secureRandom.nextBytes(outerInitVector);
      outerCypher.init(Cipher.ENCRYPT_MODE, secretOuter, new IvParameterSpec(outerInitVector));

      final byte[] encryptedDataOuter = outerCypher.doFinal(inputDataForOuterCypher);

      // Output layout: IV | salt | encrypted data
      final ByteArrayOutputStream outputStreamOuter = new ByteArrayOutputStream();
      // For a 10-byte value the raw output is 16 IV bytes + 16 salt bytes + 26 ciphertext bytes =
      // 58 bytes before encoding.
      outputStreamOuter.write(outerInitVector);
      outputStreamOuter.write(saltOuter);
      outputStreamOuter.write(encryptedDataOuter);

      return encodeUrlSafe(outputStreamOuter.toByteArray());
    } catch (final Exception e) {
      // All errors, including a missing cipher or key-factory algorithm, are logged and reported
      // as an empty string, which callers such as GetMessagesRequest still send.
      e.printStackTrace();
      DiagnosticLog.logSevere("Error in CustomCrypto encryption: " + e);
      return "";
    }
  }

  public static String md5(final String value) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      // The digest is read as a positive BigInteger and zero-padded, so digests with leading zero
      // bytes still give all 32 digits.
      digest.update(value.getBytes("UTF-8"));

      // Format hash as 32 uppercase hex digits.
      return String.format("%1$032X", new BigInteger(1, digest.digest()));

    } catch (final Exception e) {
      e.printStackTrace();
    }

    // Reached only when hashing or UTF-8 encoding failed, so callers get null instead of an
    // exception.
    return null;
  }
}
