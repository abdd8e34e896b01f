package kr.co.ixvetor.coredocs.pdf.license.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 라이선스 키 복호화에 쓰이는 암호화 유틸리티
 */
public final class CryptoUtil {

  private static final int GCM_TAG_LENGTH_BITS = 128;

  private CryptoUtil() {
  }

  /**
   * 데이터에 SHA-256 을 count 번 반복 적용합니다. count 가 0 이면 데이터를 그대로 반환합니다.
   */
  public static byte[] repeatSha256(byte[] data, int count) throws GeneralSecurityException {
    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
    byte[] result = data;
    for (int i = 0; i < count; i++) {
      result = messageDigest.digest(result);
    }
    return result;
  }

  /**
   * AES 키 길이(16, 24, 32 바이트)로 맞춥니다. 이미 그 길이이면 그대로 반환합니다.
   * 짧으면 0 으로 채워 16 바이트로, 길면 넘지 않는 가장 큰 키 길이로 자릅니다.
   */
  public static byte[] adjustKeyLength(byte[] key) {
    int length = key.length;
    if (length == 16 || length == 24 || length == 32) {
      return key;
    }
    int newLength = length < 24 ? 16 : (length < 32 ? 24 : 32);
    return Arrays.copyOf(key, newLength);
  }

  /**
   * Base64 로 인코딩된 AES/GCM/NoPadding(128비트 태그) 암호문을 UTF-8 문자열로 복호화합니다.
   * 키가 틀리거나 데이터가 변조되면 예외가 발생합니다.
   */
  public static String decryptAesGcm(String base64Data, byte[] key, byte[] iv) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv));
    byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(base64Data));
    return new String(decrypted, StandardCharsets.UTF_8);
  }
}
