package kr.co.ixvetor.coredocs.pdf.license.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

/**
 * 라이선스 만료일 유틸리티
 */
public final class DateUtil {

  /** 만료일 대신 쓰이는 무제한 라이선스 표시 */
  public static final String UNLIMITED = "UNLIMITED";

  private static final DateTimeFormatter EXPIRATION_DATE_FORMATTER = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

  private DateUtil() {
  }

  /**
   * yyyy-MM-dd 형식의 만료일을 파싱합니다. 무제한 라이선스이면 null 을 반환합니다.
   */
  public static LocalDate parseExpirationDate(String expirationDate) {
    if (isUnlimitedLicense(expirationDate)) {
      return null;
    }
    return LocalDate.parse(expirationDate.trim(), EXPIRATION_DATE_FORMATTER);
  }

  public static boolean isUnlimitedLicense(String expirationDate) {
    return expirationDate != null && UNLIMITED.equalsIgnoreCase(expirationDate.trim());
  }

  /**
   * 만료일이 없거나(무제한) 오늘 이후이면 true 를 반환합니다.
   */
  public static boolean isLicenseValid(LocalDate expirationDate) {
    return expirationDate == null || !expirationDate.isBefore(LocalDate.now());
  }
}
