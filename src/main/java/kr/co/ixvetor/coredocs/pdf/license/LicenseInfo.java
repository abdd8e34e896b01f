/*
 * Holds one license's product name, issue number, license version, type, allowed IP addresses,
 * expiration date and unlimited flag as a plain mutable value object. Instances come from the
 * nested builder or the all-fields constructor, both reachable only from this package, and anyone
 * can change them later through the public setters. equals and hashCode use all seven fields.
 */
package kr.co.ixvetor.coredocs.pdf.license;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * 라이선스 정보를 담고 있는 클래스
 */
public class LicenseInfo {

  private String productName;
  private String issueNumber;
  private String licenseVersion;
  private LicenseType licenseType;
  /**
   * Stores the list the caller passes, without copying it, so later changes to that list show
   * through getAllowedIps and affect equals and hashCode.
   */
  private List<String> allowedIps;
  private LocalDate expirationDate;
  /**
   * A separate flag from expirationDate; nothing in this class ties the two together.
   */
  private boolean unlimited;

  // 기본 생성자
  LicenseInfo() {}

  // 모든 필드를 받는 생성자
  LicenseInfo(String productName, String issueNumber, String licenseVersion, 
              LicenseType licenseType, List<String> allowedIps, 
              LocalDate expirationDate, boolean unlimited) {
    // Each argument is assigned as given, and null is accepted for every reference field.
    this.productName = productName;
    this.issueNumber = issueNumber;
    this.licenseVersion = licenseVersion;
    this.licenseType = licenseType;
    this.allowedIps = allowedIps;
    this.expirationDate = expirationDate;
    this.unlimited = unlimited;
  }

  // 빌더 클래스
  static LicenseInfoBuilder builder() {
    // Each call returns a fresh builder, so settings do not carry over between builds.
    return new LicenseInfoBuilder();
  }

  // Getter 메서드들
  public String getProductName() {
    return productName;
  }

  public String getIssueNumber() {
    return issueNumber;
  }

  public String getLicenseVersion() {
    return licenseVersion;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public List<String> getAllowedIps() {
    return allowedIps;
  }

  public LocalDate getExpirationDate() {
    return expirationDate;
  }

  public boolean isUnlimited() {
    return unlimited;
  }

  // Setter 메서드들
  public void setProductName(String productName) {
    this.productName = productName;
  }

  public void setIssueNumber(String issueNumber) {
    this.issueNumber = issueNumber;
  }

  public void setLicenseVersion(String licenseVersion) {
    this.licenseVersion = licenseVersion;
  }

  public void setLicenseType(LicenseType licenseType) {
    this.licenseType = licenseType;
  }

  public void setAllowedIps(List<String> allowedIps) {
    this.allowedIps = allowedIps;
  }

  public void setExpirationDate(LocalDate expirationDate) {
    this.expirationDate = expirationDate;
  }

  public void setUnlimited(boolean unlimited) {
    this.unlimited = unlimited;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing with getClass rather than instanceof means an instance of a subclass never equals
    // a LicenseInfo.
    if (o == null || getClass() != o.getClass()) return false;
    LicenseInfo that = (LicenseInfo) o;
    // licenseType uses == because enum constants are singletons; Objects.equals treats two nulls
    // as equal.
    return unlimited == that.unlimited &&
           Objects.equals(productName, that.productName) &&
           Objects.equals(issueNumber, that.issueNumber) &&
           Objects.equals(licenseVersion, that.licenseVersion) &&
           licenseType == that.licenseType &&
           Objects.equals(allowedIps, that.allowedIps) &&
           Objects.equals(expirationDate, that.expirationDate);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(productName, issueNumber, licenseVersion, licenseType, 
                       allowedIps, expirationDate, unlimited);
  }

  @Override
  public String toString() {
    // Prints every field, including the allowed IPs.
    return "LicenseInfo{" +
           "productName='" + productName + '\'' +
           ", issueNumber='" + issueNumber + '\'' +
           ", licenseVersion='" + licenseVersion + '\'' +
           ", licenseType=" + licenseType +
           ", allowedIps=" + allowedIps +
           ", expirationDate=" + expirationDate +
           ", unlimited=" + unlimited +
           '}';
  }

  /**
   * 빌더 클래스
   */
  static class LicenseInfoBuilder {
    /**
     * These fields mirror LicenseInfo; any field not set stays null, or false for unlimited.
     */
    private String productName;
    private String issueNumber;
    private String licenseVersion;
    private LicenseType licenseType;
    private List<String> allowedIps;
    private LocalDate expirationDate;
    private boolean unlimited;

    /**
     * Each setter returns this so calls can be chained; calling one twice keeps the last value.
     */
    LicenseInfoBuilder productName(String productName) {
      this.productName = productName;
      return this;
    }

    LicenseInfoBuilder issueNumber(String issueNumber) {
      this.issueNumber = issueNumber;
      return this;
    }

    LicenseInfoBuilder licenseVersion(String licenseVersion) {
      this.licenseVersion = licenseVersion;
      return this;
    }

    LicenseInfoBuilder licenseType(LicenseType licenseType) {
      this.licenseType = licenseType;
      return this;
    }

    LicenseInfoBuilder allowedIps(List<String> allowedIps) {
      this.allowedIps = allowedIps;
      return this;
    }

    LicenseInfoBuilder expirationDate(LocalDate expirationDate) {
      this.expirationDate = expirationDate;
      return this;
    }

    LicenseInfoBuilder unlimited(boolean unlimited) {
      this.unlimited = unlimited;
      return this;
    }

    LicenseInfo build() {
      // Passes the current values straight to the constructor and can be called repeatedly, giving
      // a new instance each time.
      return new LicenseInfo(productName, issueNumber, licenseVersion, 
                            licenseType, allowedIps, expirationDate, unlimited);
    }
  }
}
