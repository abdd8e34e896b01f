package kr.co.ixvetor.coredocs.pdf.helper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * 인증서 분석/변환 도우미.
 *
 * <ul>
 *   <li>BouncyCastle 의 {@code org.bouncycastle.asn1.x509}(인증서 구조 해석)와
 *       {@code javax.security.auth.x500}, {@code java.security} 를 사용해 인증서의 확장 필드와
 *       발급 관계 정보를 추출한다.</li>
 *   <li><b>동봉 인증서 저장소</b>: 국내 공동인증서(NPKI) 인증서를 리소스에 동봉하고 발급기관별로 색인한다.</li>
 * </ul>
 */
@Slf4j
public class CertificateHelper {
	/**
	 * 국내 공동인증서 발급 기관. 각 기관의 인증서 정책 OID arc 또는 조직명으로 식별한다.
	 */
	public enum NPKICertificateAuthority {
		/** 발급기관을 식별하지 못한 경우. */
		UNKNOWN(null, null, null, null),
		/** 한국인터넷진흥원 (KISA). */
		KISA("한국인터넷진흥원", "KISA", null, null),
		/** 한국전자인증 (CrossCert). */
		CROSSCERT("한국전자인증", "CrossCert", "ldap://dir.crosscert.com:389", "1.2.410.200004.5.4"),
		/** 한국정보인증 (KICA). */
		KICA("한국정보인증", "KICA", "ldap://ldap.signgate.com:389", "1.2.410.200004.5.2"),
		/** 코스콤 (SignKorea). */
		SIGNKOREA("코스콤", "SignKorea", "ldap://dir.signkorea.com:389", "1.2.410.200004.5.1"),
		/** 한국무역정보통신 (TradeSign). */
		TRADESIGN("한국무역정보통신", "TradeSign", "ldap://ldap.tradesign.net:389", "1.2.410.200012"),
		/** 금융결제원 (yessign). */
		YESSIGN("금융결제원", "yessign", "ldap://ds.yessign.or.kr:389", "1.2.410.200005");

		private final String organizationName;
		/**
		 * This is compared case-insensitively with the first O= value of a DN. UNKNOWN's null is
		 * skipped by that lookup.
		 */
		private final String certificateOrganization;
		/**
		 * This is null for UNKNOWN and KISA. getLdapEntryUrl returns null for those instead of
		 * building a URL.
		 */
		private final String ldapUrl;
		/**
		 * This is null for UNKNOWN and KISA, so the policy-OID lookup never returns either of
		 * them.
		 */
		private final String policyOidArc;

		/**
		 * @param organizationName        한글 기관명.
		 * @param certificateOrganization 인증서 {@code O=} 속성에 등장하는 영문 조직명.
		 * @param ldapUrl                 공동인증서를 조회할 LDAP 디렉터리 루트 주소.
		 * @param policyOidArc            해당 기관 인증서 정책 OID 접두 arc (이하 하위 OID 모두 포함).
		 */
		NPKICertificateAuthority(String organizationName, String certificateOrganization, String ldapUrl, String policyOidArc) {
			this.organizationName = organizationName;
			this.certificateOrganization = certificateOrganization;
			this.ldapUrl = ldapUrl;
			this.policyOidArc = policyOidArc;
		}

		public String getOrganizationName() {
			return organizationName;
		}

		public String getCertificateOrganization() {
			return certificateOrganization;
		}

		public String getLdapUrl() {
			return ldapUrl;
		}

		public String getPolicyOidArc() {
			return policyOidArc;
		}

	}

	/**
	 * 동봉된 NPKI 인증서 저장소.
	 * <p>클래스 초기화 시 한 번만 읽는다. 목록 파일({@code index.txt}) 에 적힌 인증서를
	 * 순회 로드하며, 일부가 실패해도 나머지는 계속 로드한다. 로드된 인증서는 기관별로 색인된다.
	 */
	public static final class NPKICertificates {
		/** 인증서 리소스 루트 경로. */
		private static final String BASE_RESOURCE_NAME = "/kr/co/ixvetor/coredocs/pdf/certs/npki/";
		/** 로드할 인증서 파일명을 한 줄씩 나열한 목록 파일. */
		private static final String INDEX_RESOURCE_NAME = BASE_RESOURCE_NAME + "index.txt";

		/** 전체 동봉 인증서 (읽기 전용). */
		private static final List<X509Certificate> CERTIFICATE_LIST = load();
		/** 발급기관별 색인 (읽기 전용). */
		private static final Map<CertificateHelper.NPKICertificateAuthority, List<X509Certificate>> CERTIFICATE_LIST_BY_AUTHORITY = index(CERTIFICATE_LIST);

		/**
		 * 동봉된 모든 NPKI 인증서를 반환한다.
		 *
		 * @return 읽기 전용 인증서 목록.
		 */
		public static List<X509Certificate> getAll() {
			return CERTIFICATE_LIST;
		}

		/**
		 * 특정 인증기관의 동봉 인증서를 반환한다.
		 *
		 * @param npkiCertificateAuthority 인증기관.
		 * @return 해당 기관 인증서 목록, 없으면 {@code Collections.emptyList()}.
		 */
		public static List<X509Certificate> getByAuthority(NPKICertificateAuthority npkiCertificateAuthority) {
			// Authorities with no bundled certificate have no key in the index. Both cases return
			// the shared immutable empty list.
			if (npkiCertificateAuthority == null) return Collections.emptyList();
			List<X509Certificate> x509CertificateList = CERTIFICATE_LIST_BY_AUTHORITY.get(npkiCertificateAuthority);
			return x509CertificateList == null ? Collections.emptyList() : x509CertificateList;
		}

		/**
		 * 동봉된 인증서들 중에서 주어진 인증서의 직접 발급자를 찾는다.
		 * <p>DN 과 AKI/SKI 로 일치성을 확인한다(실제 서명 검증은 하지 않음).
		 *
		 * @param x509Certificate 발급자를 찾을 인증서.
		 * @return 직접 발급자, 없으면 {@code null}.
		 */
		public static X509Certificate findIssuerCertificate(X509Certificate x509Certificate) {
			// Only DN and key identifiers are compared. Use isIssuedBy when the signature must
			// also be checked.
			return CertificateHelper.findIssuerCertificate(x509Certificate, CERTIFICATE_LIST);
		}

		/**
		 * 목록 파일을 따라 인증서를 일괄 로드한다.
		 *
		 * @return 읽기 전용 인증서 목록.
		 */
		private static List<X509Certificate> load() {
			// This runs during class initialization, before the authority index is built from its
			// result. Each missing or unreadable resource is logged and skipped rather than
			// thrown.
			List<X509Certificate> x509CertificateList = new ArrayList<>();

			// Entries that fail to load are dropped, so the list can be shorter than the index
			// file. The surviving certificates keep the index file's order.
			for (String name : readIndex()) {
				X509Certificate x509Certificate = readCertificate(name);
				if (x509Certificate != null) x509CertificateList.add(x509Certificate);
			}

			log.info("CertificateHelper.NPKICertificates - 동봉 인증서 {}장을 읽었습니다.", x509CertificateList.size());
			return Collections.unmodifiableList(x509CertificateList);
		}

		/**
		 * 목록 파일을 읽어 파일명 목록을 반환한다.
		 * <p>빈 줄과 {@code #} 로 시작하는 주석 줄은 건너뛴다.
		 *
		 * @return 인증서 파일명 목록.
		 */
		private static List<String> readIndex() {
			List<String> nameList = new ArrayList<>();

			// A missing resource gives null here, not an exception. The store is then left empty
			// instead of failing class loading.
			InputStream inputStream = NPKICertificates.class.getResourceAsStream(INDEX_RESOURCE_NAME);
			if (inputStream == null) {
				log.error("CertificateHelper.NPKICertificates.readIndex - 목록 파일이 없습니다: {}", INDEX_RESOURCE_NAME);
				return nameList;
			}
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					// Lines are trimmed, so names with surrounding spaces still resolve. '#' marks
					// a comment only at the start of the trimmed line; a line like 'a.cer # note'
					// is kept whole as a file name.
					String name = line.trim();
					if (name.isEmpty() || name.startsWith("#")) continue;
					nameList.add(name);
				}
			} catch (Exception e) {
				// After a read error, the names collected before the failure are still returned.
				log.error("CertificateHelper.NPKICertificates.readIndex - 목록 파일을 읽지 못했습니다: {}", e.toString());
			}

			return nameList;
		}

		/**
		 * 단일 인증서 파일을 읽어 파싱한다.
		 *
		 * @param name 파일명.
		 * @return 파싱된 인증서, 파일 없음/파싱 실패 시 {@code null}.
		 */
		private static X509Certificate readCertificate(String name) {
			String resourceName = BASE_RESOURCE_NAME + name;
			try (InputStream inputStream = NPKICertificates.class.getResourceAsStream(resourceName)) {
				if (inputStream == null) {
					log.warn("CertificateHelper.NPKICertificates.readCertificate - 인증서가 없습니다: {}", resourceName);
					return null;
				}
				// An empty file makes toCertificate return null, which load() drops without a
				// warning. A parse failure is logged by toCertificate and again by the catch
				// below.
				return CertificateHelper.toCertificate(IOHelper.readAllBytes(inputStream));
			} catch (Exception e) {
				log.warn("CertificateHelper.NPKICertificates.readCertificate - 인증서를 읽지 못했습니다: {} ({})", resourceName, e.toString());
				return null;
			}
		}

		/**
		 * 인증서 목록을 발급기관별로 색인한다.
		 *
		 * @param x509CertificateList 원본 인증서 목록.
		 * @return 발급기관별 읽기 전용 색인.
		 */
		private static Map<NPKICertificateAuthority, List<X509Certificate>> index(List<X509Certificate> x509CertificateList) {
			final Map<NPKICertificateAuthority, List<X509Certificate>> certificateListByAuthority = new EnumMap<>(NPKICertificateAuthority.class);

			for (X509Certificate x509Certificate : x509CertificateList) {
				// Certificates are indexed by the subject's first O= value, not by policy OID. A
				// certificate whose O= matches no enum constant lands under UNKNOWN. This is also
				// the only lookup that can yield KISA, because KISA has no policy arc.
				NPKICertificateAuthority npkiCertificateAuthority = getNPKICertificateAuthority(x509Certificate.getSubjectX500Principal());
				List<X509Certificate> certificateList = certificateListByAuthority.get(npkiCertificateAuthority);
				if (certificateList == null) {
					certificateList = new ArrayList<>();
					certificateListByAuthority.put(npkiCertificateAuthority, certificateList);
				}
				certificateList.add(x509Certificate);
			}

			for (Map.Entry<NPKICertificateAuthority, List<X509Certificate>> entry : certificateListByAuthority.entrySet()) {
				// setValue replaces values in place and no keys are added or removed, so iterating
				// while doing this is valid.
				entry.setValue(Collections.unmodifiableList(entry.getValue()));
			}

			// EnumMap iterates in enum declaration order.
			return Collections.unmodifiableMap(certificateListByAuthority);
		}
	}

	/**
	 * 인코딩된 바이트로부터 X.509 인증서를 생성한다.
	 *
	 * @param bytes 인코딩된 인증서.
	 * @return 인증서, 입력이 null 이거나 비어 있으면 {@code null}.
	 * @throws CertificateException 파싱 실패 시.
	 */
	public static X509Certificate toCertificate(byte[] bytes) throws CertificateException {
		// Empty input returns null without reaching the factory. Non-empty input that fails to
		// parse throws.
		if (bytes == null || bytes.length == 0) return null;

		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
		} catch (CertificateException e) {
			log.error("CertificateHelper.toCertificate", e);
			throw e;
		}
	}

	/**
	 * 인증서 묶음으로부터 X.509 인증서 목록을 생성한다.
	 *
	 * @param bytes 인코딩된 인증서(들).
	 * @return 인증서 목록.
	 * @throws CertificateException 파싱 실패 시.
	 */
	public static List<X509Certificate> toCertificates(byte[] bytes) throws CertificateException {
		final List<X509Certificate> x509CertificateList = new ArrayList<>();
		// Unlike toCertificate, empty input yields an empty modifiable list, not null.
		if (bytes == null || bytes.length == 0) return x509CertificateList;

		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			// Every certificate in the stream is read; entries that are not X509Certificate are
			// skipped.
			for (Certificate certificate : certificateFactory.generateCertificates(new ByteArrayInputStream(bytes))) {
				if (certificate instanceof X509Certificate) x509CertificateList.add((X509Certificate) certificate);
			}
			return x509CertificateList;
		} catch (CertificateException e) {
			log.error("CertificateHelper.toCertificates", e);
			throw e;
		}
	}

	/** BouncyCastle 인증서를 JDK 인증서로 변환하는 재사용 변환기. */
	private static final JcaX509CertificateConverter CONVERTER = new JcaX509CertificateConverter();

	/**
	 * BouncyCastle 인증서를 JDK 인증서로 변환한다.
	 *
	 * @param x509CertificateHolder BC 인증서.
	 * @return JDK 인증서.
	 * @throws CertificateException 변환 실패 시.
	 */
	public static X509Certificate toCertificate(X509CertificateHolder x509CertificateHolder) throws CertificateException {
		if (x509CertificateHolder == null) return null;
		try {
			return CONVERTER.getCertificate(x509CertificateHolder);
		} catch (CertificateException e) {
			log.error("CertificateHelper.toCertificate", e);
			throw e;
		}
	}

	/**
	 * 발행자와 소유자가 동일한 자가 서명(self-signed) 인증서인지 판단한다.
	 * <p>주체/발행자 DN 이 같음을 확인한 뒤, 서명 알고리즘 해석이 가능할 때만 실제 서명 검증을 시도한다.
	 * 해석할 수 없는 알고리즘은 경고 로그 후 DN 비교 결과로 판정한다(검증 실패로 취급하지 않음).
	 *
	 * @param x509Certificate 검사 대상.
	 * @return 자가 서명이면 {@code true}.
	 */
	public static boolean isSelfSigned(X509Certificate x509Certificate) {
		if (x509Certificate == null) return false;

		// X500Principal.equals compares canonical forms, so differences in case or spacing of
		// attribute values still match.
		boolean sameDN = x509Certificate.getSubjectX500Principal().equals(x509Certificate.getIssuerX500Principal());
		if (!sameDN) return false;

		// At this point the DNs already match, so an algorithm that can't be instantiated always
		// makes this method return true.
		if (!canVerify(x509Certificate)) {
			log.warn("CertificateHelper.isSelfSigned - 검증할 수 없는 서명 알고리즘({})이므로 DN 비교 결과로 판정합니다. subject={}", x509Certificate.getSigAlgName(), x509Certificate.getSubjectX500Principal());
			return sameDN;
		}

		try {
			// Any exception, whether a bad signature, an unsuitable key or a provider error,
			// reports false instead of propagating.
			x509Certificate.verify(x509Certificate.getPublicKey());
			return true;
		} catch (Exception e) {
			log.warn("CertificateHelper.isSelfSigned - 자신의 공개키로 서명 검증에 실패했습니다. subject={}, cause={}", x509Certificate.getSubjectX500Principal(), e.toString());
			return false;
		}
	}

	/**
	 * 주어진 발급자 인증서가 이 인증서를 직접 발급했는지 판단한다.
	 * <p>1) 인증서의 발행자 DN 과 발급자 인증서의 주체 DN 일치, 2) AKI/SKI 일치(존재 시)를 확인한 뒤,
	 * 서명 알고리즘 해석이 가능할 때만 실제 서명 검증을 시도한다. 해석할 수 없으면 구조 비교 결과로 판정한다.
	 *
	 * @param x509Certificate   검사 대상.
	 * @param issuerCertificate 발급자 후보.
	 * @return 직접 발급자면 {@code true}.
	 */
	public static boolean isIssuedBy(X509Certificate x509Certificate, X509Certificate issuerCertificate) {
		if (x509Certificate == null || issuerCertificate == null) return false;

		if (!issuerCertificate.getSubjectX500Principal().equals(x509Certificate.getIssuerX500Principal())) return false;

		final byte[] authorityKeyIdentifier = getAuthorityKeyIdentifier(x509Certificate);
		final byte[] subjectKeyIdentifier = getSubjectKeyIdentifier(issuerCertificate);
		// Key identifiers reject only when both exist and differ. A missing AKI or SKI falls
		// through to the signature step.
		if (authorityKeyIdentifier != null && subjectKeyIdentifier != null && !Arrays.equals(authorityKeyIdentifier, subjectKeyIdentifier)) return false;

		// Once the DN and key identifiers pass, an algorithm that can't be instantiated yields
		// true. A true result therefore does not imply that a signature was checked.
		if (!canVerify(x509Certificate)) {
			log.warn("CertificateHelper.isIssuedBy - 검증할 수 없는 서명 알고리즘({})이므로 구조 비교 결과로 판정합니다. subject={}", x509Certificate.getSigAlgName(), x509Certificate.getSubjectX500Principal());
			return true;
		}

		try {
			x509Certificate.verify(issuerCertificate.getPublicKey());
			return true;
		} catch (Exception e) {
			log.warn("CertificateHelper.isIssuedBy - 발급자의 공개키로 서명 검증에 실패했습니다. subject={}, issuer={}, cause={}", x509Certificate.getSubjectX500Principal(), issuerCertificate.getSubjectX500Principal(), e.toString());
			return false;
		}
	}

	/**
	 * 이 인증서의 서명 알고리즘을 해석할 수 있는지 검사한다.
	 * <p>알고리즘 이름으로, 실패하면 OID 로 {@code Signature.getInstance} 가 가능한지 확인한다.
	 *
	 * @param x509Certificate 검사 대상.
	 * @return 서명 알고리즘 해석이 가능하면 {@code true}.
	 */
	public static boolean canVerify(X509Certificate x509Certificate) {
		if (x509Certificate == null) return false;

		String sigAlgName = x509Certificate.getSigAlgName();
		String sigAlgOID = x509Certificate.getSigAlgOID();
		try {
			// The instance is discarded; this only probes whether an installed provider knows the
			// algorithm. The OID is tried second because some algorithms are registered only under
			// it.
			Signature.getInstance(sigAlgName);
			return true;
		} catch (NoSuchAlgorithmException e) {
			try {
				Signature.getInstance(sigAlgOID);
				return true;
			} catch (NoSuchAlgorithmException e1) {
				log.debug("CertificateHelper.canVerify - 지원하지 않는 서명 알고리즘: {} ({})", sigAlgName, sigAlgOID);
				return false;
			}
		}
	}

	/**
	 * SubjectKeyIdentifier 확장 값을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return SKI(키 식별자) 바이트, 없거나 실패 시 {@code null}.
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate x509Certificate) {
		byte[] extensionOctets = getExtensionOctets(x509Certificate, Extension.subjectKeyIdentifier);
		if (extensionOctets == null) return null;
		try {
			SubjectKeyIdentifier subjectKeyIdentifier = SubjectKeyIdentifier.getInstance(extensionOctets);
			return subjectKeyIdentifier == null ? null : subjectKeyIdentifier.getKeyIdentifier();
		} catch (IllegalArgumentException e) {
			log.warn("CertificateHelper.getSubjectKeyIdentifier - SKI 해석 실패: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * AuthorityKeyIdentifier 확장 값을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return AKI(상위 키 식별자) 바이트, 없거나 실패 시 {@code null}.
	 */
	public static byte[] getAuthorityKeyIdentifier(X509Certificate x509Certificate) {
		byte[] extensionOctets = getExtensionOctets(x509Certificate, Extension.authorityKeyIdentifier);
		if (extensionOctets == null) return null;
		try {
			// getKeyIdentifier is null when the AKI carries only issuer and serial, so such a
			// certificate is treated as having no AKI.
			AuthorityKeyIdentifier authorityKeyIdentifier = AuthorityKeyIdentifier.getInstance(extensionOctets);
			return authorityKeyIdentifier == null ? null : authorityKeyIdentifier.getKeyIdentifier();
		} catch (IllegalArgumentException e) {
			log.warn("CertificateHelper.getAuthorityKeyIdentifier - AKI 해석 실패: {}", e.getMessage());
			return null;
		}
	}

	/**
	 * AIA 확장에서 발급자 인증서 위치(caIssuers) URI 목록을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return 발급자 인증서 URI 목록(없으면 빈 목록).
	 */
	public static List<URI> getCAIssuerURIs(X509Certificate x509Certificate) {
		return getAuthorityInfoAccessURIs(x509Certificate, X509ObjectIdentifiers.id_ad_caIssuers);
	}

	/**
	 * AIA 확장에서 OCSP 응답 위치(ocsp) URI 목록을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return OCSP URI 목록(없으면 빈 목록).
	 */
	public static List<URI> getOCSPURIs(X509Certificate x509Certificate) {
		return getAuthorityInfoAccessURIs(x509Certificate, X509ObjectIdentifiers.id_ad_ocsp);
	}

	/**
	 * AIA 확장에서 주어진 액세스 방식에 해당하는 URI 목록을 추출한다.
	 *
	 * @param x509Certificate   인증서.
	 * @param accessMethodOID 대상 액세스 방식 OID.
	 * @return URI 목록.
	 */
	private static List<URI> getAuthorityInfoAccessURIs(X509Certificate x509Certificate, ASN1ObjectIdentifier accessMethodOID) {
		final List<URI> uriList = new ArrayList<>();
		byte[] extensionOctets = getExtensionOctets(x509Certificate, Extension.authorityInfoAccess);
		if (extensionOctets == null) return uriList;
		AuthorityInformationAccess authorityInformationAccess = null;
		try {
			authorityInformationAccess = AuthorityInformationAccess.getInstance(extensionOctets);
		} catch (IllegalArgumentException e) {
			log.warn("CertificateHelper.getAuthorityInfoAccessURIs - AIA 해석 실패: {}", e.getMessage());
			return uriList;
		}
		if (authorityInformationAccess == null) return uriList;
		for (AccessDescription accessDescription : authorityInformationAccess.getAccessDescriptions()) {
			if (!accessMethodOID.equals(accessDescription.getAccessMethod())) continue;
			addURI(uriList, accessDescription.getAccessLocation(), "getAuthorityInfoAccessURIs");
		}
		return uriList;
	}

	/**
	 * CRLDistributionPoints 확장에서 CRL 위치 URI 목록을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return CRL URI 목록(없으면 빈 목록).
	 */
	public static List<URI> getCRLDistributionPointURIs(X509Certificate x509Certificate) {
		final List<URI> uriList = new ArrayList<>();
		byte[] extensionOctets = getExtensionOctets(x509Certificate, Extension.cRLDistributionPoints);
		if (extensionOctets == null) return uriList;
		CRLDistPoint crlDistPoint = null;
		try {
			crlDistPoint = CRLDistPoint.getInstance(extensionOctets);
		} catch (IllegalArgumentException e) {
			log.warn("CertificateHelper.getCRLDistributionPointURIs - CRL 배포지점 해석 실패: {}", e.getMessage());
			return uriList;
		}
		if (crlDistPoint == null) return uriList;
		for (DistributionPoint distributionPoint : crlDistPoint.getDistributionPoints()) {
			DistributionPointName distributionPointName = distributionPoint.getDistributionPoint();
			if (distributionPointName == null) continue;
			// Only fullName can be read as URIs. Relative names would need the CRL issuer's DN.
			if (distributionPointName.getType() != DistributionPointName.FULL_NAME) {
				log.debug("CertificateHelper.getCRLDistributionPointURIs - nameRelativeToCRLIssuer 는 건너뜁니다.");
				continue;
			}
			GeneralNames generalNames = GeneralNames.getInstance(distributionPointName.getName());
			for (GeneralName generalName : generalNames.getNames()) {
				addURI(uriList, generalName, "getCRLDistributionPointURIs");
			}
		}
		return uriList;
	}

	/**
	 * GeneralName 이 URI(6번) 형식이면 목록에 추가한다.
	 *
	 * @param uriList   대상 목록.
	 * @param generalName GeneralName.
	 * @param method      호출 메서드명(로그 식별용).
	 */
	private static void addURI(List<URI> uriList, GeneralName generalName, String method) {
		if (generalName == null) return;
		// Only uniformResourceIdentifier entries are kept. Other GeneralName kinds are ignored
		// without logging.
		if (generalName.getTagNo() != GeneralName.uniformResourceIdentifier) return;

		// The value is trimmed before parsing; the log shows the untrimmed value. An invalid URI
		// drops just that entry.
		String uri = ASN1IA5String.getInstance(generalName.getName()).getString();
		try {
			uriList.add(new URI(uri.trim()));
		} catch (Exception e) {
			log.warn("CertificateHelper.{} - URI 변환 실패: {}", method, uri);
		}
	}

	/**
	 * 인증서 정책(CertificatePolicies) OID 목록을 반환한다.
	 * <p>국내 공동인증서의 발급기관 식별자가 여기에 담긴다.
	 *
	 * @param x509Certificate 인증서.
	 * @return 정책 OID 문자열 목록.
	 */
	public static List<String> getCertificatePolicyOIDs(X509Certificate x509Certificate) {
		final List<String> x509CertificatePolicyOIDList = new ArrayList<>();
		byte[] extensionOctets = getExtensionOctets(x509Certificate, Extension.certificatePolicies);
		if (extensionOctets == null) return x509CertificatePolicyOIDList;
		// RuntimeException is caught here, so a malformed entry keeps the OIDs gathered before it.
		try {
			CertificatePolicies certificatePolicies = CertificatePolicies.getInstance(extensionOctets);
			if (certificatePolicies == null) return x509CertificatePolicyOIDList;
			for (PolicyInformation policyInformation : certificatePolicies.getPolicyInformation()) {
				x509CertificatePolicyOIDList.add(policyInformation.getPolicyIdentifier().getId());
			}
		} catch (RuntimeException e) {
			log.warn("CertificateHelper.getCertificatePolicyOIDs - 인증서 정책 해석 실패: {}", e.toString());
		}
		return x509CertificatePolicyOIDList;
	}

	/**
	 * 인증서의 정책 OID 로 국내 공동인증서 발급기관을 식별한다.
	 * <p>OID 목록을 순회하며 정책이 알려진 OID arc 로 시작하는 첫 기관을 반환한다.
	 *
	 * @param x509Certificate 인증서.
	 * @return 발급기관, 식별 실패 시 {@link CertificateHelper.NPKICertificateAuthority#UNKNOWN}.
	 */
	public static NPKICertificateAuthority getNPKICertificateAuthority(X509Certificate x509Certificate) {
		// Policies form the outer loop, so the certificate's policy order decides the result
		// before enum order does. The first policy matching any arc wins.
		for (String policyOIDValue : getCertificatePolicyOIDs(x509Certificate)) {
			for (NPKICertificateAuthority npkiCertificateAuthority : NPKICertificateAuthority.values()) {
				String policyOidArc = npkiCertificateAuthority.getPolicyOidArc();
				if (policyOidArc == null) continue;
				// The '.' after the arc keeps a sibling arc from matching by plain prefix. For
				// example, 1.2.410.2000120 does not match the arc 1.2.410.200012, while
				// 1.2.410.200012.1 does.
				if (policyOIDValue.equals(policyOidArc) || policyOIDValue.startsWith(policyOidArc + ".")) return npkiCertificateAuthority;
			}
		}
		return NPKICertificateAuthority.UNKNOWN;
	}

	/**
	 * DN 의 {@code O=} 속성으로부터 발급기관을 식별한다.
	 *
	 * @param x500Principal 인증서 주체 또는 발행자.
	 * @return 발급기관, 식별 실패 시 {@link CertificateHelper.NPKICertificateAuthority#UNKNOWN}.
	 */
	public static NPKICertificateAuthority getNPKICertificateAuthority(X500Principal x500Principal) {
		String certificateOrganization = getCertificateOrganization(x500Principal);
		if (certificateOrganization == null) return NPKICertificateAuthority.UNKNOWN;

		for (NPKICertificateAuthority npkiCertificateAuthority : NPKICertificateAuthority.values()) {
			String authorityOrganization = npkiCertificateAuthority.getCertificateOrganization();
			if (authorityOrganization == null) continue;
			if (authorityOrganization.equalsIgnoreCase(certificateOrganization)) return npkiCertificateAuthority;
		}

		return NPKICertificateAuthority.UNKNOWN;
	}

	/**
	 * DN 에 해당하는 발급기관 LDAP 디렉터리의 엔트리 URL 을 만든다.
	 *
	 * @param x500Principal 인증서 주체 또는 발행자.
	 * @return 엔트리 URL, 식별/조합 실패 시 {@code null}.
	 */
	public static String getLdapEntryUrl(X500Principal x500Principal) {
		return getLdapEntryUrl(x500Principal, null);
	}

	/**
	 * DN 에 해당하는 발급기관 LDAP 디렉터리의 엔트리 URL 을 만든다.
	 *
	 * @param x500Principal 인증서 주체 또는 발행자.
	 * @param attributeName 조회할 Attribute 이름.
	 * @return 엔트리 URL, 식별/조합 실패 시 {@code null}.
	 */
	public static String getLdapEntryUrl(X500Principal x500Principal, LDAPHelper.AttributeName attributeName) {
		if (x500Principal == null) return null;

		NPKICertificateAuthority npkiCertificateAuthority = getNPKICertificateAuthority(x500Principal);
		if (npkiCertificateAuthority == NPKICertificateAuthority.UNKNOWN) {
			log.debug("CertificateHelper.getLdapEntryUrl - 국내 공동인증기관의 DN 이 아닙니다. dn={}", x500Principal.getName());
			return null;
		}

		String ldapUrl = npkiCertificateAuthority.getLdapUrl();
		if (ldapUrl == null) {
			log.warn("CertificateHelper.getLdapEntryUrl - {} 의 디렉터리 주소를 모릅니다. 상위 기관의 디렉터리로 조회해야 합니다. dn={}", npkiCertificateAuthority, x500Principal.getName());
			return null;
		}

		try {
			// getName() yields the RFC 2253 string form of the DN.
			return LDAPHelper.buildUrl(ldapUrl, x500Principal.getName(), attributeName);
		} catch (URISyntaxException e) {
			log.warn("CertificateHelper.getLdapEntryUrl - LDAP 주소 조립 실패: {}", e.toString());
			return null;
		}
	}

	/**
	 * 인증서 주체 DN 의 LDAP 엔트리 URL 을 반환한다.
	 *
	 * @param x509Certificate 대상 인증서.
	 * @return 엔트리 URL, 식별 불가 시 {@code null}.
	 */
	public static String getSubjectLdapEntryUrl(X509Certificate x509Certificate) {
		if (x509Certificate == null) return null;
		return getLdapEntryUrl(x509Certificate.getSubjectX500Principal());
	}

	/**
	 * 인증서 발행자 DN 의 LDAP 엔트리 URL 을 반환한다.
	 *
	 * @param x509Certificate 대상 인증서.
	 * @return 엔트리 URL, 식별 불가 시 {@code null}.
	 */
	public static String getIssuerLdapEntryUrl(X509Certificate x509Certificate) {
		if (x509Certificate == null) return null;
		return getLdapEntryUrl(x509Certificate.getIssuerX500Principal());
	}

	/**
	 * DN 의 {@code O=} 속성 값을 추출한다.
	 *
	 * @param x500Principal 인증서 주체 또는 발행자.
	 * @return 조직명, 없거나 실패 시 {@code null}.
	 */
	private static String getCertificateOrganization(X500Principal x500Principal) {
		if (x500Principal == null) return null;
		try {
			// The DER encoding is parsed so that the O attribute is found by OID, not by its
			// string label.
			X500Name x500Name = X500Name.getInstance(x500Principal.getEncoded());
			RDN[] rdnArray = x500Name.getRDNs(BCStyle.O);
			// Only the first O= RDN counts, and only its first attribute.
			if (rdnArray.length == 0) return null;
			// The value comes back with DN escaping applied, and comparison happens on that form.
			return IETFUtils.valueToString(rdnArray[0].getFirst().getValue());
		} catch (RuntimeException e) {
			log.warn("CertificateHelper.getCertificateOrganization - DN 해석 실패: {}", e.toString());
			return null;
		}
	}

	/**
	 * AKI/SKI 일치로 발급자 인증서를 찾는다. AKI 가 없거나 SKI 가 없으면 DN(subject==issuer)만으로 후보를 고른다.
	 *
	 * @param x509Certificate       대상 인증서.
	 * @param x509CertificateList 발급자 후보 목록.
	 * @return 발급자 인증서, 없으면 {@code null}.
	 */
	public static X509Certificate findIssuerCertificate(X509Certificate x509Certificate, List<X509Certificate> x509CertificateList) {
		if (x509Certificate == null || x509CertificateList == null || x509CertificateList.isEmpty()) return null;

		byte[] authorityKeyIdentifier = getAuthorityKeyIdentifier(x509Certificate);
		X509Certificate fallback = null;
		for (X509Certificate x509CertificateCA : x509CertificateList) {
			if (x509CertificateCA == null) continue;
			// A candidate is considered only if its subject equals this issuer DN. Others never
			// become the fallback.
			if (!x509CertificateCA.getSubjectX500Principal().equals(x509Certificate.getIssuerX500Principal())) continue;

			byte[] subjectKeyIdentifier = getSubjectKeyIdentifier(x509CertificateCA);
			// With both identifiers present, a candidate is returned only on an exact match. A DN
			// match whose SKI differs is neither returned nor kept as fallback. Otherwise the
			// first DN match lacking either identifier is returned. For example, if the AKI is
			// present, candidate A has a different SKI and candidate B has no SKI, then B is
			// returned.
			if (authorityKeyIdentifier != null && subjectKeyIdentifier != null) {
				if (Arrays.equals(authorityKeyIdentifier, subjectKeyIdentifier)) return x509CertificateCA;
			} else if (fallback == null) {
				fallback = x509CertificateCA;
			}
		}
		return fallback;
	}

	/**
	 * 인증서에서 특정 확장 필드의 값을 꺼내 ASN.1 {@code OCTET STRING} 포장을 벗긴다.
	 * <p>{@code X509Certificate#getExtensionValue} 는 확장 값을 {@code OCTET STRING} 으로 감싼 채
	 * 돌려주는데, 실제 확장 데이터는 그 안에 담겨 있다. 그래서 한 번 더 벗겨내야 한다.
	 *
	 * @param x509Certificate 인증서.
	 * @param extensionOID    확장 필드 식별자.
	 * @return 확장 데이터 본문, 해당 확장이 없거나 해석에 실패하면 {@code null}.
	 */
	private static byte[] getExtensionOctets(X509Certificate x509Certificate, ASN1ObjectIdentifier extensionOID) {
		if (x509Certificate == null) return null;

		byte[] extensionValue = x509Certificate.getExtensionValue(extensionOID.getId());
		if (extensionValue == null) return null;

		try {
			// getExtensionValue returns the extension body still inside an OCTET STRING, so it is
			// unwrapped once here.
			return ASN1OctetString.getInstance(extensionValue).getOctets();
		} catch (IllegalArgumentException e) {
			log.warn("CertificateHelper.getExtensionOctets - 확장 해석 실패: {}", extensionOID.getId());
			return null;
		}
	}

}
