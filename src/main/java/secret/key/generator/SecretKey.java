package secret.key.generator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generates the secret keys and encodes or decodes text with them.
 * 
 * <p>
 * A secret key is a random 256 bit AES key written as Base64 text, so the
 * user can keep it and paste it back later.
 * 
 * Encoding encrypts the UTF-8 bytes of the text with AES/GCM under a new
 * random IV and gives the IV followed by the encrypted bytes as Base64 text.
 * Decoding reverses that with the same key.
 * 
 * A key or text that can't be used gives a short message instead of a
 * result, since the caller shows whatever is returned.
 * </p>
 * 
 * @see SecretKeyGenerator
 */
public final class SecretKey {

  static final String INVALID_KEY = "Invalid Secret Key";
  static final String INVALID_TEXT = "The text can't be decoded with this Secret Key";

  private static final SecretKey INSTANCE = new SecretKey();
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  private final SecureRandom random = new SecureRandom();

  private SecretKey() {
  }

  /** @return the one shared instance */
  public static SecretKey getInstance() {
    return INSTANCE;
  }

  /** @return a new random secret key as Base64 text */
  public String generateKey() {
    try {
      KeyGenerator generator = KeyGenerator.getInstance("AES");
      generator.init(256, random);
      return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
    } catch (GeneralSecurityException e) {
      // Every Java platform must have AES
      throw new IllegalStateException(e);
    }
  }

  /** @return the text encrypted with the key, as Base64 text */
  public String encodeText(String key, String text) {
    byte[] iv = new byte[IV_LENGTH];
    random.nextBytes(iv);
    try {
      byte[] encoded = cipher(Cipher.ENCRYPT_MODE, key, iv)
          .doFinal(text.getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(
          ByteBuffer.allocate(IV_LENGTH + encoded.length).put(iv).put(encoded).array());
    } catch (GeneralSecurityException e) {
      return INVALID_KEY;
    }
  }

  /** @return the original text of what encodeText gave with the same key */
  public String decodeText(String key, String text) {
    try {
      byte[] data = Base64.getDecoder().decode(text);
      if (data.length < IV_LENGTH + TAG_BITS / 8) {
        // Too short to hold the IV and the tag, so not made by encodeText
        return INVALID_TEXT;
      }
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, data);
      return new String(
          cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    } catch (InvalidKeyException e) {
      return INVALID_KEY;
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return INVALID_TEXT;
    }
  }

  /**
   * A cipher set up with the key and the IV that the data starts with;
   * InvalidKeyException when the key can't be used.
   */
  private static Cipher cipher(int mode, String key, byte[] data)
      throws GeneralSecurityException {
    SecretKeySpec spec;
    try {
      spec = new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    } catch (IllegalArgumentException e) {
      // Not Base64, or empty
      throw new InvalidKeyException(e);
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, spec, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
    return cipher;
  }
}
