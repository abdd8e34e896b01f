package kr.co.ixvetor.coredocs.pdf.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * STAND-IN, not part of the library: a small RFC 3161 timestamp server for tests and local tries, since no
 * registry serves one. It listens on a loopback port, answers {@code application/timestamp-query} POSTs with
 * responses made by BouncyCastle's {@link TimeStampResponseGenerator}, signed by a key and a self-signed TSA
 * certificate (critical timeStamping extended key usage) that it makes when it starts. A request for a policy it
 * was not told to accept is rejected; started with a user name and password it asks for Basic credentials.
 *
 * <p>Run: {@code StubTimeStampServer [port] [policyOid] [username password]}</p>
 */
public class StubTimeStampServer implements AutoCloseable {
    public static final String DEFAULT_POLICY_OID = "1.2.3.4.1";

    private final HttpServer httpServer;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final String policyOid;
    private final Set<ASN1ObjectIdentifier> acceptedPolicies;
    private final String authorization;
    private final AtomicLong serialNumber = new AtomicLong();

    /**
     * @param port             loopback port, 0 for any free one
     * @param acceptedPolicyOids policies a request may ask for; the first is the one used when a request names none
     * @param username         with password, the Basic credentials asked for; null for none
     */
    public StubTimeStampServer(int port, List<String> acceptedPolicyOids, String username, String password) throws Exception {
        policyOid = acceptedPolicyOids.get(0);
        acceptedPolicies = acceptedPolicyOids.stream().map(ASN1ObjectIdentifier::new).collect(Collectors.toSet());
        authorization = username == null || password == null ? null
                : "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);
        keyPair = keyPairGenerator.generateKeyPair();
        X500Name name = new X500Name("CN=CoreDocs Stub TSA,O=CoreDocs Test");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
                new Date(now - 3_600_000L), new Date(now + 86_400_000L), name, keyPair.getPublic());
        certificateBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        certificate = new JcaX509CertificateConverter().getCertificate(
                certificateBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public URI getUri() {
        return URI.create("http://127.0.0.1:" + httpServer.getAddress().getPort() + "/");
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tsa\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            byte[] response;
            try {
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", keyPair.getPrivate(), certificate),
                        new JcaDigestCalculatorProviderBuilder().build().get(
                                new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
                        new ASN1ObjectIdentifier(policyOid));
                tokenGenerator.addCertificates(new JcaCertStore(List.of(certificate)));
                TimeStampResponseGenerator responseGenerator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED, acceptedPolicies);
                response = responseGenerator.generate(request, BigInteger.valueOf(serialNumber.incrementAndGet()), new Date()).getEncoded();
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }

            exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
            exchange.sendResponseHeaders(200, response.length);
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(response);
            }
        }
    }

    @Override
    public void close() {
        httpServer.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        String policy = args.length > 1 ? args[1] : DEFAULT_POLICY_OID;
        StubTimeStampServer server = new StubTimeStampServer(port, List.of(policy),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Stand-in timestamp server listening on " + server.getUri() + " (policy " + policy + ")");
    }
}
