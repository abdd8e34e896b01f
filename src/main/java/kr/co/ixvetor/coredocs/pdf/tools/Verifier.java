/*
 * Checks every digital signature in a PDF by handing its raw parts to a caller-supplied
 * SignatureVerification and turning the answer into a Result. verifyAll and verify load the bytes
 * with PDFBox, take its signature dictionaries, and pass each chosen one to verifyOne. verifyOne
 * extracts the signed byte ranges, the signature value and the SubFilter, then fills in defaults
 * for whatever the callback leaves out. A load failure becomes RuntimeException. A failure within
 * one signature stays inside that signature's Result as UNVERIFIABLE with a reason, so the other
 * signatures are still checked.
 */
package kr.co.ixvetor.coredocs.pdf.tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

@Slf4j
public class Verifier {

    private Verifier() {
        // 유틸리티 클래스
    }

    /**
     * 무결성 판정 결과.
     */
    public enum Verdict {
        VALID("정상"),
        TAMPERED("변조"),
        UNVERIFIABLE("검증불가"),
        TIMESTAMP("타임스탬프");

        private final String label;

        Verdict(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * 인증서 상태.
     */
    public enum CertStatus {
        VALID("유효"),
        EXPIRED("만료"),
        REVOKED("폐기"),
        UNKNOWN("불명");

        private final String label;

        CertStatus(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * 검증 방식이 반환할 외부 판정 결과.
     */
    public static class Outcome {
        public final Verdict integrity;
        public final CertStatus certStatus;
        public final String signerCn;
        public final String issuerDn;

        public Outcome(Verdict integrity, CertStatus certStatus, String signerCn, String issuerDn) {
            this.integrity = integrity;
            this.certStatus = certStatus;
            this.signerCn = signerCn;
            this.issuerDn = issuerDn;
        }
    }

    /**
     * 검증 방식에게 넘기는 입력.
     */
    public static class VerificationInput {
        public final byte[] signedContent;
        public final byte[] signature;
        public final String subFilter;

        public VerificationInput(byte[] signedContent, byte[] signature, String subFilter) {
            this.signedContent = signedContent;
            this.signature = signature;
            this.subFilter = subFilter;
        }
    }

    /**
     * 서명 하나의 검증 결과.
     */
    public static class Result {
        /**
         * Position in the order PDFBox returns the signature dictionaries.
         */
        public int index;                // 0부터
        public Verdict verdict;
        public CertStatus certStatus;
        public String signerName;        // 서명자 CN, 추출 실패 시 PDF 기재 이름
        public String issuerDn;          // 발급자 DN 전체
        public Calendar signedTime;      // 서명 기재 시각
        public String reason;            // 검증 값 추출 실패 사유. 없으면 null

        @Override
        public String toString() {
            // Example: index 0, signer "Kim", VALID and EXPIRED with no reason print "[0] Kim |
            // 서명: 정상 | 인증서: 만료 | <time>"; null fields print "-".
            return String.format("[%d] %s | 서명: %s | 인증서: %s | %s%s",
                    index,
                    signerName,
                    verdict == null ? "-" : verdict.label(),
                    certStatus == null ? "-" : certStatus.label(),
                    signedTime == null ? "-" : signedTime.getTime(),
                    reason == null ? "" : " | 사유: " + reason
            );
        }
    }

    /**
     * PDF 문서의 모든 전자서명을 순회하여 검증한다.
     */
    public static List<Result> verifyAll(byte[] pdfBytes, SignatureVerification verification) {
        // pdfBytes is kept alongside the document because verifyOne reads signed ranges and
        // Contents from the raw bytes.
        try (PDDocument pdDocument = Loader.loadPDF(pdfBytes)) {
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries();
            List<Result> results = new ArrayList<>();
            for (int i = 0; i < signatures.size(); i++) {
                // verifyOne catches its own failures, so one broken signature adds an UNVERIFIABLE
                // entry instead of ending the loop.
                results.add(verifyOne(pdfBytes, i, signatures.get(i), verification));
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException("PDF 로드 또는 서명 목록 조회에 실패했습니다.", e);
        }
    }

    /**
     * PDF 문서의 서명 중 index에 해당하는 하나를 검증한다.
     */
    public static Result verify(byte[] pdfBytes, int index, SignatureVerification verification) {
        try (PDDocument pdDocument = Loader.loadPDF(pdfBytes)) {
            List<PDSignature> signatures = pdDocument.getSignatureDictionaries();
            // A PDF with no signatures fails here for every index, since size is 0.
            if (index < 0 || index >= signatures.size()) {
                throw new IndexOutOfBoundsException("서명 인덱스가 범위를 벗어났습니다."
                        + " (index: %d, 서명 수: %d)".formatted(index, signatures.size()));
            }
            return verifyOne(pdfBytes, index, signatures.get(index), verification);
        } catch (IndexOutOfBoundsException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("PDF 로드 또는 서명 목록 조회에 실패했습니다.", e);
        }
    }

    private static Result verifyOne(byte[] pdfBytes, int index, PDSignature signature, SignatureVerification verification) {
        Result result = new Result();
        result.index = index;
        // PDF name and sign date are set before the try, so a failed Result still carries them.
        result.signerName = signature.getName();
        result.signedTime = signature.getSignDate();
        try {
            byte[] signedContent = signature.getSignedContent(pdfBytes);
            byte[] signatureValue = signature.getContents(pdfBytes);
            String subFilter = signature.getSubFilter();
            VerificationInput input = new VerificationInput(
                    signedContent,
                    signatureValue,
                    subFilter);
            // Exceptions thrown by the callback are caught below like extraction failures.
            Outcome outcome = verification.verify(input);
            // A null outcome is treated as unverifiable with unknown certificate status.
            if (outcome == null) {
                result.verdict = Verdict.UNVERIFIABLE;
                result.certStatus = CertStatus.UNKNOWN;
            } else {
                result.verdict = outcome.integrity == null ? Verdict.UNVERIFIABLE : outcome.integrity;
                // A TIMESTAMP verdict keeps the callback's certStatus even when it is null; any
                // other verdict maps null to UNKNOWN, so outcome(VALID, null, …) yields UNKNOWN
                // but outcome(TIMESTAMP, null, …) yields null.
                result.certStatus = result.verdict == Verdict.TIMESTAMP
                        ? outcome.certStatus
                        : (outcome.certStatus == null ? CertStatus.UNKNOWN : outcome.certStatus);
                // A null or empty CN leaves the name taken from the PDF.
                if (outcome.signerCn != null && !outcome.signerCn.isEmpty()) {
                    result.signerName = outcome.signerCn;
                }
                result.issuerDn = outcome.issuerDn;
            }
        } catch (Exception e) {
            // reason holds the exception message, which may itself be null.
            result.verdict = Verdict.UNVERIFIABLE;
            result.certStatus = CertStatus.UNKNOWN;
            result.reason = e.getMessage();
            log.error("서명 검증 값 추출 실패 (index: %d)".formatted(index), e);
        }
        return result;
    }

    /**
     * 전자서명 한 건을 검증하는 방식.
     */
    @FunctionalInterface
    public interface SignatureVerification {
        Outcome verify(VerificationInput input);
    }
}
