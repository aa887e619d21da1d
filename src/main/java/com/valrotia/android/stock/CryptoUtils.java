/*
 * Static helpers that hash a string with SHA-256 and encrypt or decrypt byte arrays with AES,
 * using a raw key and "AES/ECB/PKCS7Padding". Every failure ends in a null return rather than an
 * exception, so callers must check each result.
 */
package com.valrotia.android.stock;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic operations utilities
 *
 */
public class CryptoUtils {

  /**
   * Hash a string using SHA256 algorithm
   * @param str - the string to be hashed
   * @return - the byte array of hashed string
   */
  public static byte[] sha256(String str) {
    byte[] digest = null;
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      // getBytes() uses the platform default charset, so the digest of non-ASCII input depends on
      // that charset.
      sha256.update(str.getBytes());
      digest = sha256.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < digest.length; i++) {
        // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so byte 0x0a
        // becomes "10a" and then "0a".
        hexString.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
      }

    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    return digest;
  }

  /**
   * Encrypt a byte array using AES
   *
   * @param data - the data in byte array to be encrypted.
   * @param key - the secret key to encrypt the data
   * @return byte array of encrypted data
   */
  public static byte[] encryptAes(byte[] data, byte[] key) {
    byte[] encrypted = null;
    // AES needs a 16, 24 or 32 byte key; any other length fails in init, is caught below, and
    // leaves the result null.
    SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);

      // With PKCS7 padding the output is the input length rounded up to the next 16-byte block,
      // with a full extra block on exact multiples: 20 bytes give 32, and 16 also give 32.
      int ctLength = cipher.getOutputSize(data.length);
      encrypted = new byte[ctLength];
      int ctLength2 = cipher.update(data, 0, data.length, encrypted, 0);
      // doFinal writes the padded last block directly after the bytes that update already wrote,
      // so together they fill the array.
      ctLength2 += cipher.doFinal(encrypted, ctLength2);

    } catch (Exception e) {
      e.getMessage();
    } catch (Throwable t) {
    }

    return encrypted;
  }


  /**
   * Decrypt a byte array using AES
   *
   * @param data - the encrypted data in byte array to be decrypted.
   * @param key - the secret key to decrypt the data
   * @return byte array of decypted data
   */
  public static byte[] decryptAes(byte[] data, byte[] key) {
    SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

    try {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
      cipher.init(cipher.DECRYPT_MODE, secretKey);

      // doFinal also strips the padding; a wrong key or damaged input throws, is logged through
      // debugLog, and the method returns null.
      byte[] decrypted = cipher.doFinal(data);
      return decrypted;

    } catch (Exception e) {
      ReferenceData.debugLog("e: " + e.getMessage());
    } catch (Throwable t) {
    }

    return null;
  }


}
