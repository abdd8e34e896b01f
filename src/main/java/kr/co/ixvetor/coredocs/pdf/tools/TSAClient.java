/*
 * Requests RFC 3161 time-stamp tokens from a time-stamp server over HTTP. Content is hashed with
 * the configured digest algorithm, or a precomputed hash is supplied. request() then builds a
 * BouncyCastle TimeStampRequest from the certificate-request flag, the optional policy OID and an
 * optional random nonce, posts its encoded bytes, parses and validates the reply against that
 * request, and returns the encoded token. Settings live in mutable fields changed through the
 * setters, and each call reads them once. Failures on this path surface as IOException; only the
 * setters throw IllegalArgumentException.
 */
package kr.co.ixvetor.coredocs.pdf.tools;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.ixvetor.coredocs.pdf.helper.HTTPHelper;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

public class TSAClient {

    /**
     * Content type of the HTTP request body; the body is the encoded TimeStampRequest.
     */
    private static final String CONTENT_TYPE = "application/timestamp-query";
    /**
     * One generator shared by every instance; it is the only source of nonces.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Not null after construction, because both constructors go through setUri.
     */
    private URI uri;

    /**
     * 지원하는 다이제스트 알고리즘.
     */
    public enum DigestAlgorithm {
        SHA256("SHA-256", NISTObjectIdentifiers.id_sha256),
        SHA384("SHA-384", NISTObjectIdentifiers.id_sha384),
        SHA512("SHA-512", NISTObjectIdentifiers.id_sha512);

        private final String algorithmName;
        private final ASN1ObjectIdentifier oid;

        DigestAlgorithm(String algorithmName, ASN1ObjectIdentifier oid) {
            this.algorithmName = algorithmName;
            this.oid = oid;
        }

        public String getAlgorithmName() {
            return algorithmName;
        }

        ASN1ObjectIdentifier getOID() {
            return oid;
        }
    }

    private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
    /**
     * Dotted OID string, or null to send no policy in the request.
     */
    private String policyOID;
    /**
     * Passed to setCertReq; when true the server is asked to include its signing certificate in
     * the token.
     */
    private boolean certificateRequested = true;
    /**
     * When true, every request carries a fresh nonce that response validation checks against the
     * reply.
     */
    private boolean nonceUsed = true;
    private int timeoutMs = HTTPHelper.DEFAULT_TIMEOUT_MS;

    /**
     * The Authorization header is sent only when both username and password are non-null.
     */
    private String username;
    private String password;

    public TSAClient(URI uri) {
        setUri(uri);
    }

    public TSAClient(String url) throws IOException {
        // HTTPHelper.toURI turns the string into a URI, and setUri then rejects a null result.
        this(HTTPHelper.toURI(url));
    }

    // 타임스탬프 서버 접속 주소
    public URI getUri() {
        return uri;
    }

    public void setUri(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("요청을 보낼 주소가 없습니다.");
        }
        this.uri = uri;
    }

    // 타임스탬프 토큰을 생성할 다이제스트 알고리즘. 기본 SHA-256.
    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
        if (digestAlgorithm == null) {
            throw new IllegalArgumentException("해시 알고리즘이 없습니다.");
        }
        this.digestAlgorithm = digestAlgorithm;
    }

    public String getPolicyOID() {
        return policyOID;
    }

    public void setPolicyOID(String policyOID) {
        // Parsing here rejects a malformed OID at set time, so parsing the stored value again in
        // request() does not fail on bad input; null clears the policy.
        if (policyOID != null) {
            try {
                new ASN1ObjectIdentifier(policyOID);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("정책 OID 형식이 아닙니다. policyOID=" + policyOID, e);
            }
        }
        this.policyOID = policyOID;
    }

    public boolean isCertificateRequested() {
        return certificateRequested;
    }

    public void setCertificateRequested(boolean certificateRequested) {
        this.certificateRequested = certificateRequested;
    }

    public boolean isNonceUsed() {
        return nonceUsed;
    }

    public void setNonceUsed(boolean nonceUsed) {
        this.nonceUsed = nonceUsed;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        // Zero and negative values are rejected, so the smallest accepted timeout is 1 ms.
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("제한 시간은 0 보다 커야 합니다. timeoutMs=" + timeoutMs);
        }
        this.timeoutMs = timeoutMs;
    }

    public String getUsername() {
        return username;
    }

    // 기본 인증Basic Authentication 사용. username 또는 password가 null이면 인증 헤더를 붙이지 않는다.
    public void setBasicAuth(String username, String password) {
        // No validation here; leaving either value null turns the header off.
        this.username = username;
        this.password = password;
    }

    /**
     * 전자서명 대상 데이터를 해싱하여 타임스탬프 토큰을 요청한다.
     *
     * @param contentInputStream 타임스탬프를 찍을 내용의 입력 스트림
     * @return 바이트 형태로 부호화된 타임스탬프 토큰
     * @throws IOException 해시 알고리즘을 사용할 수 없거나 타임스탬프 토큰을 받을 수 없을 때
     */
    public byte[] getTimeStampToken(InputStream contentInputStream) throws IOException {
        // The field is read once so the hash and the OID declared in the request use the same
        // algorithm even if setDigestAlgorithm is called meanwhile.
        DigestAlgorithm digestAlgorithm = this.digestAlgorithm;
        return request(digest(contentInputStream, digestAlgorithm), digestAlgorithm);
    }

    // 미리 계산한 해시 값으로 타임스탬프 토큰 요청
    public byte[] getTimeStampTokenForDigest(byte[] digest) throws IOException {
        // The caller must hash with getDigestAlgorithm(), because that algorithm's OID is declared
        // next to the given bytes.
        return request(digest, digestAlgorithm);
    }

    private byte[] request(byte[] digest, DigestAlgorithm digestAlgorithm) throws IOException {
        // A null or empty hash is refused before any network traffic.
        if (digest == null || digest.length == 0) {
            throw new IOException("타임스탬프를 찍을 내용의 해시가 없습니다.");
        }
        // Read once, so the null check and the parse below see the same value.
        String policyOID = this.policyOID;
        TimeStampRequestGenerator requestGenerator = new TimeStampRequestGenerator();
        requestGenerator.setCertReq(certificateRequested);
        if (policyOID != null) {
            requestGenerator.setReqPolicy(new ASN1ObjectIdentifier(policyOID));
        }
        // The nonce goes in as a third argument; without it the request has no nonce for the reply
        // to echo.
        TimeStampRequest request = nonceUsed
                ? requestGenerator.generate(digestAlgorithm.getOID(), digest, nonce())
                : requestGenerator.generate(digestAlgorithm.getOID(), digest);

        byte[] requestByteArray = request.getEncoded();
        byte[] responseByteArray = post(requestByteArray);
        TimeStampResponse response = toResponse(responseByteArray);

        try {
            // validate throws TSPException when the reply is not a well-formed answer to this
            // request; that exception is wrapped as IOException.
            response.validate(request);
        } catch (TSPException e) {
            throw new IOException("타임스탬프 응답이 요청과 맞지 않습니다. " + e.getMessage(), e);
        }

        // A null token means the server refused; the message then carries status, failInfo bits as
        // an int, and status text.
        TimeStampToken timeStampToken = response.getTimeStampToken();
        if (timeStampToken == null) {
            throw new IOException("타임스탬프 발급이 거부되었습니다. (status: %d, failInfo: %s, statusString: %s)"
                    .formatted(response.getStatus(),
                            response.getFailInfo() == null ? "없음" : response.getFailInfo().intValue(),
                            response.getStatusString()));
        }

        return timeStampToken.getEncoded();
    }

    // 타임스탬프 요청을 전송하고 응답 본문을 받는다.
    protected byte[] post(byte[] requestByteArray) throws IOException {
        return HTTPHelper.post(
                uri,
                requestByteArray,
                CONTENT_TYPE,
                timeoutMs,
                requestHeaderMap());
    }

    // 기본 인증Basic Authentication 헤더가 필요한 경우에 인증 정보를 붙인다.
    private Map<String, String> requestHeaderMap() {
        String username = this.username;
        String password = this.password;
        // If either value is null, no header is sent, and the returned map is immutable and empty.
        if (username == null || password == null) {
            return Collections.emptyMap();
        }
        Map<String, String> headerMap = new LinkedHashMap<>();
        // Example: username "a" and password "b" give "a:b", encoded as UTF-8 and then Base64, so
        // the header is "Basic YTpi".
        headerMap.put("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return headerMap;
    }

    // 타임스탬프 응답을 도메인 객체로 변환하고, 응답을 해석할 수 없으면 예외로 변환한다.
    private static TimeStampResponse toResponse(byte[] responseByteArray) throws IOException {
        // An empty body is reported before BouncyCastle parses it.
        if (responseByteArray == null || responseByteArray.length == 0) {
            throw new IOException("타임스탬프 응답이 비어 있습니다.");
        }

        try {
            return new TimeStampResponse(responseByteArray);
        } catch (TSPException e) {
            throw new IOException("타임스탬프 응답을 해석할 수 없습니다. " + e.getMessage(), e);
        }
    }

    /**
     * Reads the stream to its end; it does not close it, so the caller keeps ownership.
     */
    private static byte[] digest(InputStream inputStream, DigestAlgorithm digestAlgorithm)
            throws IOException {
        if (inputStream == null) {
            throw new IOException("타임스탬프를 찍을 내용이 없습니다.");
        }
        MessageDigest messageDigest;
        try {
            // An algorithm missing from the runtime's providers becomes IOException rather than an
            // unchecked error.
            messageDigest = MessageDigest.getInstance(digestAlgorithm.getAlgorithmName());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("해시 알고리즘을 쓸 수 없습니다. " + digestAlgorithm.getAlgorithmName(), e);
        }

        // Fixed 8192-byte chunks keep memory flat however large the content is.
        byte[] buffer = new byte[8192];
        int readCount;
        while ((readCount = inputStream.read(buffer)) != -1) {
            messageDigest.update(buffer, 0, readCount);
        }
        // An empty stream still yields a full-length hash of empty input, which request() accepts.
        return messageDigest.digest();
    }

    // 64비트 난수 nonce
    private static BigInteger nonce() {
        // Uniform over 0 to 2^64−1, never negative.
        return new BigInteger(64, SECURE_RANDOM);
    }
}
