package kr.co.ixvetor.coredocs.pdf.helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * 인증서 발급자(상위 인증서) 탐색을 풀, AIA, LDAP 세 단계를 순서대로 시도하며 처리하는 도우미 클래스 <br>
 * 풀 → AIA → LDAP 순서로 시도하고, 앞 단계에서 발급자를 찾으면 뒤 단계는 시도하지 않는다
 */
@Slf4j
public class IssuerCertificateResolver {
	/** 발급자를 찾을 인증서 풀. 여기에서 가장 먼저 찾는다 */
	private final List<X509Certificate> x509CertificateList;
	/** AIA 탐색을 사용할지 여부 */
	private final boolean aiaEnabled;
	/** LDAP 탐색을 사용할지 여부 */
	private final boolean ldapEnabled;

	/**
	 * The pool is empty and AIA and LDAP are off, so no network request is made until with*
	 * methods add sources.
	 */
	public IssuerCertificateResolver() {
		this(Collections.emptyList(), false, false);
	}

	private IssuerCertificateResolver(List<X509Certificate> x509CertificateList, boolean aiaEnabled, boolean ldapEnabled) {
		this.x509CertificateList = x509CertificateList;
		this.aiaEnabled = aiaEnabled;
		this.ldapEnabled = ldapEnabled;
	}

	/**
	 * Instances are immutable. Each with* call returns a new resolver and leaves this one
	 * unchanged, and withPool appends to the current pool.
	 */
	public final IssuerCertificateResolver withNPKICertificates() {
		return this.withPool(CertificateHelper.NPKICertificates.getAll());
	}

	public final IssuerCertificateResolver withPool(Collection<X509Certificate> x509CertificateCollection) {
		return new IssuerCertificateResolver(IssuerCertificateResolver.toDistinctList(this.x509CertificateList, x509CertificateCollection), this.aiaEnabled, this.ldapEnabled);
	}

	public final IssuerCertificateResolver withAIA() {
		return new IssuerCertificateResolver(this.x509CertificateList, true, this.ldapEnabled);
	}

	public final IssuerCertificateResolver withLDAP() {
		return new IssuerCertificateResolver(this.x509CertificateList, this.aiaEnabled, true);
	}

	/** 발급자 인증서를 찾는다. 못 찾으면 null을 반환한다 */
	public X509Certificate findIssuerCertificate(X509Certificate x509Certificate) {
		if (x509Certificate == null) {
			return null;
		}

		// 1. 풀(NPKI 등)에서 발급자를 찾는다
		X509Certificate result = CertificateHelper.findIssuerCertificate(x509Certificate, this.x509CertificateList);

		// 2. AIA: 인증서에 적힌 URI로 내려받아 찾는다
		if (result == null && this.aiaEnabled) {
			result = this.findByAIA(x509Certificate);
		}

		// 3. LDAP: AIA로 못 찾은 경우 디렉터리 엔트리를 내려받아 찾는다
		if (result == null && this.ldapEnabled) {
			result = this.findByLDAP(x509Certificate);
		}

		return result;
	}

	/** 인증서의 CA Issuers(AIA)에 적힌 URI들로 내려받아 발급자를 찾는다 */
	private X509Certificate findByAIA(X509Certificate x509Certificate) {
		X509Certificate result = null;

		// URIs are tried in order, and the first one that yields the issuer wins. A failing URI
		// gives an empty list, so the remaining URIs are still tried.
		for (URI uri : CertificateHelper.getCAIssuerURIs(x509Certificate)) {
			List<X509Certificate> x509CertificateList = IssuerCertificateResolver.getCertificates(uri);
			result = CertificateHelper.findIssuerCertificate(x509Certificate, x509CertificateList);

			if (result != null) {
				break;
			}
		}

		return result;
	}

	/** 인증서의 발급자 DN으로 구성된 LDAP 엔트리를 내려받아 발급자를 찾는다 */
	private X509Certificate findByLDAP(X509Certificate x509Certificate) {
		String url = CertificateHelper.getIssuerLdapEntryUrl(x509Certificate);

		if (url == null) {
			return null;
		}

		URI uri;

		try {
			// A parse failure is logged and treated as not found instead of being thrown.
			uri = LDAPHelper.parseUrl(url);
		} catch (URISyntaxException e) {
			log.warn("IssuerCertificateResolver.findByLDAP - 주소를 해석할 수 없습니다. url={}, cause={}", url, e.toString());
			return null;
		}

		List<X509Certificate> x509CertificateList = IssuerCertificateResolver.getCertificates(uri);
		return CertificateHelper.findIssuerCertificate(x509Certificate, x509CertificateList);
	}

	/** 주소의 스킴에 따라 HTTP 또는 LDAP로 인증서 자료를 내려받아 해석한다 */
	private static List<X509Certificate> getCertificates(URI uri) {
		if (uri == null || uri.getScheme() == null) {
			return Collections.emptyList();
		}

		String scheme = uri.getScheme();

		try {
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				byte[] byteArray = HTTPHelper.get(uri);
				return CertificateHelper.toCertificates(byteArray);
			} else if ("ldap".equalsIgnoreCase(scheme) || "ldaps".equalsIgnoreCase(scheme)) {
				String url = uri.toString();
				// The CA certificate attribute is tried first. The user certificate is read only
				// when that returns null.
				byte[] byteArray = LDAPHelper.getCACertificate(url);

				if (byteArray == null) {
					byteArray = LDAPHelper.getUserCertificate(url);
				}

				return CertificateHelper.toCertificates(byteArray);
			}
		} catch (Exception e) {
			// Any Exception from download or parsing is logged and becomes an empty list. A lookup
			// failure therefore does not leave this method as an exception.
			log.warn("IssuerCertificateResolver.getCertificates - 인증서를 가져오지 못했습니다. uri={}, cause={}", uri, e.toString());
			return Collections.emptyList();
		}

		// Schemes other than http, https, ldap and ldaps give an empty list.
		log.debug("IssuerCertificateResolver.getCertificates - 다룰 수 없는 스킴입니다. uri={}", uri);
		return Collections.emptyList();
	}

	/** 원본 목록과 추가 컬렉션을 중복 없이 모아서 불변 리스트로 만든다 */
	private static List<X509Certificate> toDistinctList(List<X509Certificate> x509CertificateList, Collection<X509Certificate> x509CertificateCollection) {
		List<X509Certificate> result = new ArrayList<>();

		if (x509CertificateList != null) {
			result.addAll(x509CertificateList);
		}

		if (x509CertificateCollection != null) {
			for (X509Certificate x509Certificate : x509CertificateCollection) {
				// Certificate.equals compares encoded forms, so the same certificate from two
				// sources is kept once, at its first position. Null collections and null entries
				// are ignored.
				if (x509Certificate != null && !result.contains(x509Certificate)) {
					result.add(x509Certificate);
				}
			}
		}

		// Unmodifiable, so resolvers created by with* can share the same list.
		return Collections.unmodifiableList(result);
	}
}
