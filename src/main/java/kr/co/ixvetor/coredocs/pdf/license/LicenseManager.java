package kr.co.ixvetor.coredocs.pdf.license;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.ixvetor.coredocs.pdf.license.util.CryptoUtil;
import kr.co.ixvetor.coredocs.pdf.license.util.DateUtil;
import kr.co.ixvetor.coredocs.pdf.license.util.NetworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF 라이브러리 라이선스 관리 클래스
 * 
 * 사용 방법:
 * 1. LicenseManager licenseManager = new LicenseManager("제품명");
 * 2. licenseManager.setLicenseKey("암호화된_라이선스_키");
 * 3. boolean isValid = licenseManager.validate();
 * 
 * 라이선스 키 형식: Base64("발급번호 라이선스버전 라이선스구분 암호화된데이터"), 각 부분은 공백으로 구분
 */
public class LicenseManager {

  private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
  
  private final String productName;
  private String encryptedLicenseKey;
  private boolean valid = false;
  private LicenseInfo licenseInfo;
  
  public LicenseManager(String productName) {
    if (productName == null || productName.trim().isEmpty()) {
      throw new IllegalArgumentException("제품명이 null이거나 비어있습니다.");
    }
    // The trimmed name is used in key derivation and must equal the decrypted product name
    // exactly.
    this.productName = productName.trim();
  }

  /**
   * 암호화된 라이선스 키 설정
   * @param encryptedKey 암호화된 라이선스 키 (Base64 인코딩, 디코딩 시 형식: 발급번호 라이선스버전 라이선스구분 암호화된데이터)
   */
  public void setLicenseKey(String encryptedKey) {
    if (encryptedKey == null || encryptedKey.trim().isEmpty()) {
      throw new IllegalArgumentException("암호화된 라이선스 키가 null이거나 비어있습니다.");
    }
    
    this.encryptedLicenseKey = encryptedKey.trim();
    // After a new key is set, validate must run again before isValid or getLicenseInfo mean
    // anything.
    this.valid = false; // 키가 변경되면 검증 상태 초기화
    this.licenseInfo = null;
  }

  /**
   * 라이선스 유효성 검증 (IP 주소 지정)
   * 
   * @param ip 검증할 IP 주소, null이거나 비어 있으면 IP 검증 생략
   * @return 라이선스 유효성
   */
  public boolean validate(String ip) {
    if (encryptedLicenseKey == null) {
      log.warn("암호화된 라이선스 키가 설정되지 않았습니다.");
      return false;
    }

    try {
      // 1. Base64 디코딩
      String decodedKey = new String(Base64.getDecoder().decode(encryptedLicenseKey));
      log.debug("Base64 디코딩 완료");

      // 2. 공백으로 분리
      String[] parts = decodedKey.split("\\s+");
      if (parts.length != 4) {
        log.error("라이선스 키 형식이 올바르지 않습니다. 예상 부분 수: 4, 실제: {}", parts.length);
        return false;
      }

      String issueNumber = parts[0];      // 발급번호
      String licenseVersion = parts[1];   // 라이선스버전
      String licenseTypeStr = parts[2];    // 라이선스구분
      String encryptedData = parts[3];     // 암호화된데이터

      log.debug("발급번호: {}, 라이선스버전: {}, 라이선스구분: {}", 
               issueNumber, licenseVersion, licenseTypeStr);

      // 3. 비밀키 생성
      // 발급번호 % 제품명의 글자수 계산
      int remainder = Integer.parseInt(issueNumber) % productName.length();
      log.debug("나머지 계산 결과: {}", remainder);

      // "발급번호-나머지결과-제품명" 체계로 구성
      String hashTarget = issueNumber + "-" + remainder + "-" + productName;
      log.debug("해싱 대상: {}", hashTarget);

      // SHA-256 해시값을 나머지 결과 만큼 반복 해싱
      byte[] secretKey = CryptoUtil.repeatSha256(hashTarget.getBytes(StandardCharsets.UTF_8), remainder);

      // 키 길이 조정
      secretKey = CryptoUtil.adjustKeyLength(secretKey);
      log.debug("비밀키 생성 완료");

      // 4. IV(초기화 벡터) 생성
      byte[] ivHash = CryptoUtil.repeatSha256(secretKey, remainder);
      byte[] iv = Arrays.copyOfRange(ivHash, 0, 12); // IV 는 해시의 앞 12 바이트
      log.debug("IV 생성 완료");

      // 5. AES-GCM 복호화
      String decryptedData = CryptoUtil.decryptAesGcm(encryptedData, secretKey, iv);
      log.debug("복호화 완료: {}", decryptedData);
      
      // 6. 라이선스 데이터 파싱 및 검증
      LicenseInfo parsedInfo = parseDecryptedData(decryptedData, issueNumber, licenseVersion, licenseTypeStr);

      // This return leaves valid and licenseInfo as they were. Only the exception path clears
      // them.
      if (!validateLicense(parsedInfo, ip)) {
        return false;
      }

      // 7. 결과 저장
      this.licenseInfo = parsedInfo;
      this.valid = true;
      log.info("라이선스 검증 성공: {}", productName);
      return true;
      
    } catch (Exception e) {
      log.error("라이선스 검증 중 오류 발생", e);
      this.valid = false;
      this.licenseInfo = null;
      return false;
    }
  }

  /**
   * 라이선스 유효성 검증 (현재 IP 자동 감지)
   * 
   * 현재 서비스가 실행되고 있는 IP를 자동으로 감지하여 라이선스와 비교합니다.
   * IP 감지에 실패하면 IP 검증 없이 진행합니다.
   * 
   * @return 라이선스 유효성
   */
  public boolean validate() {
    try {
      String currentIp = NetworkUtil.getCurrentIpAddress();
      log.debug("현재 IP 주소 감지: {}", currentIp);
      return validate(currentIp);
    } catch (Exception e) {
      // Passing null skips only the IP check. The product name and expiration are still checked.
      log.warn("현재 IP 주소 감지 실패, IP 검증 없이 진행: {}", e.getMessage());
      // IP 감지에 실패해도 다른 검증은 진행 (IP 인증 무시)
      return validate((String) null);
    }
  }

  /**
   * 복호화된 데이터 파싱
   * 
   * @param decryptedData 복호화된 데이터
   * @param issueNumber 발급번호
   * @param licenseVersion 라이선스 버전
   * @param licenseTypeStr 라이선스 구분 문자열
   * @return 파싱된 라이선스 정보
   */
  private LicenseInfo parseDecryptedData(String decryptedData, String issueNumber, 
                                        String licenseVersion, String licenseTypeStr) {
    // 1. 복호화된 데이터를 "(문자열)" 단위로 분리
    List<String> quotedParts = parseQuotedString(decryptedData);

    // The expected parts, in order, are the product name, the IP list and the expiration date.
    if (quotedParts.size() != 3) {
      throw new IllegalArgumentException("복호화된 데이터 형식이 올바르지 않습니다. 예상 부분 수: 3, 실제: " + quotedParts.size());
    }

    String decryptedProductName = quotedParts.get(0);
    String ipsStr = quotedParts.get(1);
    String expirationDateStr = quotedParts.get(2);
            
    // 2. IP 문자열을 파이프 문자로 분리
    List<String> allowedIps = Arrays.stream(ipsStr.split("\\|"))
      .map(String::trim)
      .filter(ip -> !ip.isEmpty())
      .collect(Collectors.toList());

    // 3. 라이선스 구분 변환
    LicenseType licenseType;
    try {
      // The match is case-insensitive against the enum constant names, using the default locale.
      licenseType = LicenseType.valueOf(licenseTypeStr.toUpperCase());
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("유효하지 않은 라이선스 구분: " + licenseTypeStr, e);
    }

    // 4. 만료일 파싱
    LocalDate expirationDate = DateUtil.parseExpirationDate(expirationDateStr);
    boolean unlimited = DateUtil.isUnlimitedLicense(expirationDateStr);

    // 5. LicenseInfo 객체 생성
    return LicenseInfo.builder()
      .productName(decryptedProductName)
      .issueNumber(issueNumber)
      .licenseVersion(licenseVersion)
      .licenseType(licenseType)
      .allowedIps(allowedIps)
      .expirationDate(expirationDate)
      .unlimited(unlimited)
      .build();
  }

  /**
   * "(문자열)" 형식 파싱
   */
  private List<String> parseQuotedString(String input) {
    // For example, "\"A\" \"B\"" splits into "A" and "B". The outer quotes are removed afterwards.
    return Arrays.stream(input.split("\"\\s*\""))
      .map(part -> part.replaceAll("^\"|\"$", "")) // 시작과 끝의 " 제거
      .map(part -> part.replace("\"\"", "\"")) // 이중 따옴표("")를 하나로 바꿈
      .collect(Collectors.toList());
  }

  /**
   * 라이선스 정보 검증
   * 
   * @param info 라이선스 정보
   * @param ip 검증할 IP 주소, null이거나 비어 있으면 IP 검증 생략
   * @return 검증 결과
   */
  private boolean validateLicense(LicenseInfo info, String ip) {
    // 1. 제품명 검증
    if (!productName.equals(info.getProductName())) {
      log.error("제품명이 일치하지 않습니다. 예상: {}, 실제: {}", productName, info.getProductName());
      return false;
    }
    
    // 2. 라이선스 만료일 검증
    if (!DateUtil.isLicenseValid(info.getExpirationDate())) {
      log.error("라이선스가 만료되었습니다. 만료일: {}", info.getExpirationDate());
      return false;
    }
    
    // 3. IP 검증 (IP가 null이 아닌 경우에만 검증, IP가 지정된 경우 필수)
    if (ip != null && !ip.trim().isEmpty()) {
      String normalizedIp = ip.trim();
      
      // IP 형식 유효성 검증
      if (!NetworkUtil.isValidIpAddress(normalizedIp)) {
        log.error("유효하지 않은 IP 형식입니다: {}", normalizedIp);
        return false;
      }
      
      // IP가 허용된 IP 목록에 포함되어 있는지 확인
      boolean ipValid = info.getAllowedIps().stream()
        .anyMatch(allowedIp -> allowedIp.equals(normalizedIp));
      if (!ipValid) {
        log.error("허용되지 않은 IP입니다. IP: {}, 허용된 IP: {}", normalizedIp, info.getAllowedIps());
        return false;
      }
    }
    
    return true;
  }

  /**
   * 제품명 반환
   */
  public String getProductName() {
    return productName;
  }

  /**
   * 라이선스 유효성 반환
   */
  public boolean isValid() {
    return valid;
  }

  /**
   * 라이선스 정보 반환
   */
  public LicenseInfo getLicenseInfo() {
    return licenseInfo;
  }
  
}
