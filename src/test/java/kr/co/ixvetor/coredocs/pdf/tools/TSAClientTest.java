package kr.co.ixvetor.coredocs.pdf.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import kr.co.ixvetor.coredocs.pdf.stubs.StubTimeStampServer;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TSAClientTest {
    private static final String OTHER_POLICY = "1.2.3.4.2";
    private static final byte[] CONTENT = "CoreDocs PDF".getBytes(StandardCharsets.UTF_8);

    private static StubTimeStampServer server;
    private static StubTimeStampServer serverWithCredentials;

    @BeforeAll
    static void start() throws Exception {
        // OTHER_POLICY must be on the accepted list for the explicit-policy requests to succeed.
        server = new StubTimeStampServer(0, List.of(StubTimeStampServer.DEFAULT_POLICY_OID, OTHER_POLICY), null, null);
        // Requests must carry these basic-auth credentials.
        serverWithCredentials = new StubTimeStampServer(0, List.of(StubTimeStampServer.DEFAULT_POLICY_OID), "user", "secret");
    }

    @AfterAll
    static void stop() {
        server.close();
        serverWithCredentials.close();
    }

    /** 보낸 요청을 기억하는 TSAClient. */
    private static final class RecordingTSAClient extends TSAClient {
        private byte[] sentRequest;

        private RecordingTSAClient() {
            super(server.getUri());
        }

        @Override
        protected byte[] post(byte[] requestByteArray) throws IOException {
            sentRequest = requestByteArray;
            // The request is recorded, then sent for real, so the response checks still run.
            return super.post(requestByteArray);
        }
    }

    @Test
    void tokenCarriesDigestNonceAndPolicyRequested() throws Exception {
        // Every supported digest algorithm must round-trip.
        for (TSAClient.DigestAlgorithm digestAlgorithm : TSAClient.DigestAlgorithm.values()) {
            RecordingTSAClient tsaClient = new RecordingTSAClient();
            tsaClient.setDigestAlgorithm(digestAlgorithm);
            tsaClient.setPolicyOID(OTHER_POLICY);
            TimeStampToken token = new TimeStampToken(new CMSSignedData(tsaClient.getTimeStampToken(new ByteArrayInputStream(CONTENT))));

            // The recorded request is parsed to compare its nonce with the token's.
            TimeStampRequest request = new TimeStampRequest(tsaClient.sentRequest);
            assertArrayEquals(MessageDigest.getInstance(digestAlgorithm.getAlgorithmName()).digest(CONTENT),
                    token.getTimeStampInfo().getMessageImprintDigest());
            assertEquals(request.getNonce(), token.getTimeStampInfo().getNonce());
            assertEquals(OTHER_POLICY, token.getTimeStampInfo().getPolicy().getId());
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(CONTENT);
        // Digest supplied directly and no policy set, so the server's default policy is expected.
        TimeStampToken token = new TimeStampToken(new CMSSignedData(new TSAClient(server.getUri()).getTimeStampTokenForDigest(digest)));
        assertArrayEquals(digest, token.getTimeStampInfo().getMessageImprintDigest());
        assertEquals(StubTimeStampServer.DEFAULT_POLICY_OID, token.getTimeStampInfo().getPolicy().getId());
    }

    @Test
    void refusedPolicyAndWrongCredentialsFail() throws Exception {
        TSAClient refused = new TSAClient(server.getUri());
        // A policy the server does not accept. RFC 3161 status 2 is rejection, and it must surface
        // in the message.
        refused.setPolicyOID("1.2.3.4.99");
        IOException refusal = assertThrows(IOException.class, () -> refused.getTimeStampToken(new ByteArrayInputStream(CONTENT)));
        assertTrue(refusal.getMessage().contains("status: 2"), refusal.getMessage());

        TSAClient withCredentials = new TSAClient(serverWithCredentials.getUri());
        withCredentials.setBasicAuth("user", "secret");
        // Succeeds with the right credentials. The same client then fails once the password
        // changes.
        withCredentials.getTimeStampToken(new ByteArrayInputStream(CONTENT));
        withCredentials.setBasicAuth("user", "wrong");
        assertThrows(IOException.class, () -> withCredentials.getTimeStampToken(new ByteArrayInputStream(CONTENT)));
    }

    @Test
    void responseToAnotherRequestIsRefused() throws Exception {
        byte[] otherDigest = MessageDigest.getInstance("SHA-256").digest("other".getBytes(StandardCharsets.UTF_8));
        // False sends another digest with the same nonce. True sends the same digest with nonce +
        // 1. Both responses must be refused.
        for (boolean sameImprint : new boolean[] {false, true}) {
            TSAClient tsaClient = new TSAClient(server.getUri()) {
                @Override
                protected byte[] post(byte[] requestByteArray) throws IOException {
                    TimeStampRequest request = new TimeStampRequest(requestByteArray);
                    TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
                    generator.setCertReq(true);
                    TimeStampRequest other = generator.generate(NISTObjectIdentifiers.id_sha256,
                            sameImprint ? request.getMessageImprintDigest() : otherDigest, request.getNonce().add(BigInteger.ONE));
                    // The server answers the substituted request, so the client must check imprint
                    // and nonce against what it sent.
                    return super.post(sameImprint ? other.getEncoded()
                            : generator.generate(NISTObjectIdentifiers.id_sha256, otherDigest, request.getNonce()).getEncoded());
                }
            };
            assertThrows(IOException.class, () -> tsaClient.getTimeStampToken(new ByteArrayInputStream(CONTENT)));
        }
    }
}
