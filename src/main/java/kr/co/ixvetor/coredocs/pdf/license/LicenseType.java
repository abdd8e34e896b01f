package kr.co.ixvetor.coredocs.pdf.license;

/**
 * 라이선스 구분
 */
public enum LicenseType {
  TRIAL,
  DEVELOPMENT,
  PRODUCTION,
  ENTERPRISE
}
