/*
 * Fetches certificate and revocation-list values from an LDAP directory, given an ldap or ldaps
 * URL. parseUrl checks and, when needed, percent-escapes the URL. getAttributes then binds
 * anonymously through JNDI and reads the entry named by the URL path. getAttributeValues pulls the
 * raw byte[] values out of the result, matching attribute IDs with or without options. buildUrl
 * goes the other way, composing a URL from a base URL, a DN and an optional attribute. All members
 * are static and hold no mutable state.
 */
package kr.co.ixvetor.coredocs.pdf.helper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.LdapName;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LDAPHelper {

    /**
     * Used for both the connect timeout and the read timeout of a lookup.
     */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    /**
     * Percent-escaped in addition to every byte outside printable ASCII; space (0x20) is always
     * escaped by the range check.
     */
    private static final String ILLEGAL_CHARACTERS = "\"<>\\^`{|}";

    /**
     * Escaped only inside a DN, because an unescaped ? would start the URL query and # would start
     * a fragment.
     */
    private static final String DN_ILLEGAL_CHARACTERS = "?#";

    /** CA/ICRL 용 LDAP Attribute name */
    public enum AttributeName {
        CERTIFICATE_REVOCATION_LIST("certificateRevocationList"),
        AUTHORITY_REVOCATION_LIST("authorityRevocationList"),
        DELTA_REVOCATION_LIST("deltaRevocationList"),
        CA_CERTIFICATE("caCertificate"),
        USER_CERTIFICATE("userCertificate"),
        CROSS_CERTIFICATE_PAIR("crossCertificatePair");

        private final String label;
        private AttributeName(String label) { this.label = label; }

        public String getLabel() { return label; }
    }

    /**
     * Space-separated list of every enum label, for example "certificateRevocationList
     * authorityRevocationList ...". JNDI uses it so these attributes come back as byte[] rather
     * than String.
     */
    private static final String BINARY_ATTRIBUTE_NAMES = joinBinaryAttributeNames();

    private static String joinBinaryAttributeNames() {
        StringBuilder stringBuilder = new StringBuilder();
        for (AttributeName an : AttributeName.values()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(an.getLabel());
        }
        return stringBuilder.toString();
    }

    /** LDAP URL 을 파싱하고 스킴이 ldap, ldaps 인지 검사 */
    @SuppressWarnings("NestedTryStatement")
    public static URI parseUrl(final String ldapUrl)
        throws URISyntaxException {
        // A null input is reported with the text "null" via String.valueOf.
        if (ldapUrl == null || ldapUrl.trim().isEmpty())
            throw new URISyntaxException(String.valueOf(ldapUrl), "LDAP URL 이 비어 있습니다.");

        String url = ldapUrl.trim();
        URI resultUri = null;
        try {
            // 정상 케이스
            resultUri = new URI(url);
        } catch (URISyntaxException e) {
            // URI 변환 실패하면 특수문자 포함한 것으로 판단하고 인코딩
            try {
                // Retried once with escaping; if that also fails, the first exception, not e2, is
                // logged and rethrown.
                resultUri = new URI(escapeIllegalCharacters(url));
            } catch (URISyntaxException e2) {
                log.error("LDAPHelper.parseUrl", e);
                throw e;
            }
        }

        String scheme = resultUri.getScheme();
        // Compared case-insensitively; a relative URL such as "host/cn=x" has a null scheme and is
        // rejected.
        if (scheme == null || (!scheme.equalsIgnoreCase("ldap") && !scheme.equalsIgnoreCase("ldaps"))) {
            throw new URISyntaxException(url, "ldap, ldaps 스킴이 아닙니다.");
        }

        return resultUri;
    }

    /** url 문자열에 불법 문자 있는지 검사하고 %XX 로 변환 */
    private static String escapeIllegalCharacters(String url) {
        return escapeIllegalCharacters(url, ILLEGAL_CHARACTERS);
    }

    /** url 문자열에 불법 문자 있는지 검사하고 %XX 로 변환 */
    private static String escapeIllegalCharacters(final String url, final String illegalCharacters) {
        StringBuilder escaped = new StringBuilder();

        for (byte byteOfValue : url.getBytes(StandardCharsets.UTF_8)) {
            // Works on UTF-8 bytes masked to 0..255, so a non-ASCII char becomes one escape per
            // byte, e.g. 'é' gives "%C3%A9". An existing "%41" passes through unchanged, since '%'
            // is not in either illegal set.
            int ch = byteOfValue & 0xFF;
            if (ch > 0x0020 && ch < 0x007F && illegalCharacters.indexOf(ch) == -1) {
                // 불법 문자가 아니면 그대로
                escaped.append((char) ch);
            } else {
                // 범위 밖이거나 불법 문자면 %XX 로 변환
                escaped.append('%').append(String.format("%02X", ch));
            }
        }

        return escaped.toString();
    }

    public static String buildUrl(final String  orgLdapUrl, final String  distinguishedName)
        throws URISyntaxException {
        return buildUrl(orgLdapUrl, distinguishedName, null);
    }

    public static String buildUrl(final String  orgLdapUrl, final String  distinguishedName, final AttributeName attributeName)
        throws URISyntaxException {
        // The DN is validated before the base URL, so an empty DN fails even when the URL is also
        // bad.
        if (distinguishedName == null || distinguishedName.trim().isEmpty())
            throw new URISyntaxException(String.valueOf(distinguishedName), "DN 이 비어 있습니다.");

        URI uri = parseUrl(orgLdapUrl);

        //# 뒤의 문자는 fragment(#)로 처리되지만 DN 일부이므로 처리
        String authority = uri.getRawAuthority() == null? "": uri.getRawAuthority();

        final StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme())
            .append("://")
            .append(authority)
            .append("/")
            .append(encodeDistinguishedName(distinguishedName.trim()));
        // The attribute label is appended as the query without escaping; enum labels are plain
        // ASCII.
        if (attributeName != null)
            sb.append("?").append(attributeName.getLabel());

        return sb.toString();
    }

    /** distinguishedName 에 불법 문자 있는지 검사하고 %XX 로 변환 */
    private static String encodeDistinguishedName(final String  distinguishedName) {
        return escapeIllegalCharacters(distinguishedName, ILLEGAL_CHARACTERS + DN_ILLEGAL_CHARACTERS);
    }

    public static Attributes getAttributes(final String  orgLdapUrl, final AttributeName ... attributeNames)
        throws URISyntaxException, NamingException {
        return getAttributes(orgLdapUrl, DEFAULT_TIMEOUT_MS, attributeNames);
    }

    public static Attributes getAttributes(final String  orgLdapUrl, final int timeoutMs, final AttributeName ... attributeNames)
        throws URISyntaxException, NamingException {
        URI uri = parseUrl(orgLdapUrl);

        String authority = uri.getRawAuthority() == null? "": uri.getRawAuthority();

        // The provider URL carries no DN; the entry is addressed separately through the path.
        String providerUrl = uri.getScheme() + "://" + authority;

        // getPath returns the decoded path, so "%23" from buildUrl is back to "#" before LdapName
        // parses it.
        String path = uri.getPath() == null? "": uri.getPath();
        // Strips the leading slash so the rest is bare DN text. An empty path yields an empty
        // LdapName, which names the context at the provider URL itself.
        if (path.startsWith("/"))
            path = path.substring(1);

        String[] attrIds = toAttributeIds(attributeNames);

        Hashtable<String, String> env = new Hashtable<>();
        // Anonymous bind ("none"), referrals followed, LDAP version 3, and binary handling for the
        // enum attributes.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, providerUrl);
        env.put(Context.SECURITY_AUTHENTICATION, "none");
        env.put(Context.REFERRAL, "follow");
        env.put("java.naming.ldap.attributes.binary", BINARY_ATTRIBUTE_NAMES);
        // 타임아웃 설정
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeoutMs));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeoutMs));
        env.put("java.naming.ldap.version", "3");

        DirContext ctx = null;
        Attributes attributes = null;
        // A malformed DN makes LdapName throw a NamingException, which is logged and rethrown the
        // same way as a connection or lookup failure.
        try {
            ctx = new InitialDirContext(env);
            Name dn = new LdapName(path);
            attributes = ctx.getAttributes(dn, attrIds);

        } catch (NamingException e) {
            log.error("LDAPHelper.getAttributes", e);
            throw e;
        } finally {
            // Closed in finally; a failure on close is only logged, so it cannot hide the result
            // or the original exception.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    log.warn("LDAPHelper.getAttributes - close", e);
                }
            }
        }

        return attributes;
    }

    /** 요청할 Attribute ID 배열 생성. 지정된 Attribute 가 없으면 null (전체 조회) */
    private static String[] toAttributeIds(final AttributeName ... attributeNames) {
        // Null is passed to DirContext.getAttributes, which then returns all attributes of the
        // entry.
        if (attributeNames == null || attributeNames.length == 0)
            return null;

        List<String> list = new ArrayList<>();
        // Each name is requested twice, plain and with ";binary", e.g. CA_CERTIFICATE gives
        // ["caCertificate", "caCertificate;binary"]. Null elements are skipped; if all are null
        // the result is null, which requests every attribute.
        for (AttributeName attributeName : attributeNames) {
            if (attributeName != null) {
                list.add(attributeName.getLabel());
                // Binary Attribute는 Option으로 ";binary"를 붙여줘야 함
                list.add(attributeName.getLabel() + ";binary");
            }
        }

        if (list.isEmpty())
            return null;

        return list.toArray(new String[list.size()]);
    }

    /** DirContext의 Attributes 에서 첫번째 값 리턴. Attribute 가 byte 배열 타입임(byte[]) */
    public static byte[] getAttributeValue(final Attributes attributes, final AttributeName attr) throws NamingException {
        List<byte[]> values = getAttributeValues(attributes, attr);
        // Returns the first matching value, or null when none matched or the inputs were null.
        return values.isEmpty()? null: values.get(0);
    }

    /** DirContext의 Attributes 에서 해당 Attribute 값 리스트 리턴. Attribute 가 byte 배열 타입임(byte[]) */
    public static List<byte[]> getAttributeValues(final Attributes attributes, final AttributeName attr) throws NamingException {
        List<byte[]> values = new ArrayList<>();
        // Null inputs yield an empty list rather than an exception.
        if (attributes == null || attr == null)
            return values;

        // Scans every attribute instead of looking one up by label, because the returned ID may
        // carry an option, e.g. "userCertificate;binary". Both forms match the same base name
        // case-insensitively, so their values are merged into one list.
        NamingEnumeration<? extends Attribute> enums = attributes.getAll();
        try {
            while (enums.hasMore()) {
                Attribute attribute = enums.next();

                String attrId = attribute.getID();
                if (attrId == null)
                    continue;

                // Option 이 있을 경우 제외
                int pos = attrId.indexOf(';');
                String strAttr = pos == -1? attrId: attrId.substring(0, pos);

                // 해당 Attribute 타입이 아니면 skip
                if (!strAttr.equalsIgnoreCase(attr.getLabel()))
                    continue;

                for (int idx = 0; idx < attribute.size(); idx++) {
                    Object value = attribute.get(idx);
                    // Non-binary values, including null, are logged and skipped, so the list holds
                    // only byte[] entries.
                    if (value instanceof byte[]) {
                        values.add((byte[]) value);
                    } else {
                        log.warn("LDAPHelper.getAttributeValues - {} 속성이 byte[] 가 아닙니다. {}",
                            attrId, value == null? "null": value.getClass().getName());
                    }
                }
            }
        } finally {
            // The enumeration is closed even if reading a value throws.
            enums.close();
        }

        return values;
    }

    // =================================================================================================================
    // 직접 호출하는 편의 메소드

    private static byte[] getAttributeValue(final String  orgLdapUrl, final AttributeName attributeName)
        throws URISyntaxException, NamingException {
        // Performs one lookup with DEFAULT_TIMEOUT_MS, requesting only this attribute, and keeps
        // just the first value.
        Attributes attributes = getAttributes(orgLdapUrl, attributeName);
        return getAttributeValue(attributes, attributeName);
    }

    /** certificateRevocationList (CRL) 값 리턴 */
    public static byte[] getCertificateRevocationList(final String  orgLdapUrl) throws URISyntaxException, NamingException {
        return getAttributeValue(orgLdapUrl, AttributeName.CERTIFICATE_REVOCATION_LIST);
    }

    /** authorityRevocationList (ARL) 값 리턴 */
    public static byte[] getAuthorityRevocationList(final String  orgLdapUrl) throws URISyntaxException, NamingException {
        return getAttributeValue(orgLdapUrl, AttributeName.AUTHORITY_REVOCATION_LIST);
    }

    /** caCertificate 값 리턴 */
    public static byte[] getCACertificate(final String  orgLdapUrl) throws URISyntaxException, NamingException {
        return getAttributeValue(orgLdapUrl, AttributeName.CA_CERTIFICATE);
    }

    /**
     * Returns the first userCertificate value of the entry named by the URL, or null if it has
     * none.
     */
    public static byte[] getUserCertificate(final String  orgLdapUrl) throws URISyntaxException, NamingException {
        return getAttributeValue(orgLdapUrl, AttributeName.USER_CERTIFICATE);
    }
}
