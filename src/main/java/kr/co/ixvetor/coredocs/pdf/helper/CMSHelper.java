/*
 * Static helpers that read, reshape and inspect CMS SignedData with Bouncy Castle. They parse
 * bytes, strip encapsulated content to make a detached signature, append certificates to the
 * certificates field, and find time-stamp tokens in signer attributes. Certificate chain checks
 * start from each signer's certificate, found by its SignerId, and walk issuers through
 * CertificateHelper. They then recurse into every time-stamp token in that signer's attributes,
 * passing the outer certificates down so a token's chain can be completed from them, with one set
 * of SHA-256 token keys and a nesting cap shared across the whole walk.
 * addMissingChainCertificates repeats the chain-break search, asks an IssuerCertificateResolver
 * for each missing issuer, and writes what it found back through addCertificates, which refuses
 * data carrying an archive time stamp.
 */
package kr.co.ixvetor.coredocs.pdf.helper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.esf.ESFAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Hex;

/**
 * The outer class holds no state; each of its methods is static and works only on its arguments,
 * logging through the Lombok-generated log field.
 */
@Slf4j
public class CMSHelper {
    /**
     * Position of encapContentInfo in the SignedData SEQUENCE, after version (0) and
     * digestAlgorithms (1); the optional [0] certificates and [1] crls follow it, and the code
     * treats the last element as signerInfos.
     */
    private static final int ENCAP_CONTENT_INFO_INDEX = 2;
    /**
     * Caps issuer lookups per chain walk and the number of resolver rounds in
     * addMissingChainCertificates, so looping or overly long chains still end.
     */
    private static final int MAX_CERTIFICATE_CHAIN_DEPTH = 10;
    /**
     * Deepest level of time-stamp token recursion; the top-level SignedData is depth 0 and tokens
     * found directly in it are checked at depth 1.
     */
    private static final int MAX_TIME_STAMP_NESTING_DEPTH = 5;

    /**
     * Attribute types whose values are each parsed as a time-stamp token ContentInfo; the same
     * list is searched in signed and unsigned attributes, and its order fixes the order of tokens
     * returned by getTimeStampTokens.
     */
    private static final List<ASN1ObjectIdentifier> TIME_STAMP_ATTRIBUTE_OIDS = Collections
            .unmodifiableList(Arrays.asList(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
                    PKCSObjectIdentifiers.id_aa_ets_contentTimestamp,
                    PKCSObjectIdentifiers.id_aa_ets_escTimeStamp,
                    PKCSObjectIdentifiers.id_aa_ets_certCRLTimestamp,
                    PKCSObjectIdentifiers.id_aa_ets_archiveTimestamp,
                    ESFAttributes.archiveTimestampV2,
                    new ASN1ObjectIdentifier("0.4.0.1733.2.4")));

    /**
     * Subset of the list above that decides whether certificates may still be added; only unsigned
     * attributes are searched for these types.
     */
    private static final List<ASN1ObjectIdentifier> ARCHIVE_TIME_STAMP_ATTRIBUTE_OIDS = Collections.unmodifiableList(
            Arrays.asList(
                    PKCSObjectIdentifiers.id_aa_ets_archiveTimestamp,
                    ESFAttributes.archiveTimestampV2,
                    new ASN1ObjectIdentifier("0.4.0.1733.2.4")));
    /**
     * Context-specific tag numbers of the implicitly tagged certificates and crls fields inside
     * SignedData.
     */
    private static final int CERTIFICATES_TAG_NO = 0;
    private static final int CRLS_TAG_NO = 1;

    /**
     * Returns null for null or empty input rather than throwing; a parse failure is logged and the
     * same CMSException is rethrown unchanged.
     */
    public static CMSSignedData toCMSSignedData(byte[] cmsSignedDataByteArray) throws CMSException {
        if (cmsSignedDataByteArray == null || cmsSignedDataByteArray.length == 0) {
            return null;
        }

        try {
            return new CMSSignedData(cmsSignedDataByteArray);
        } catch (CMSException e) {
            log.error("CMSHelper.toCMSSignedData", e);
            throw e;
        }
    }

    /**
     * Works on the raw ASN.1 so that only encapContentInfo changes; every other SignedData
     * element, signerInfos included, is copied as parsed. Returns null for null or empty input,
     * and read or type failures become CMSException.
     */
    public static byte[] toDetachedCMSSignedData(byte[] cmsSignedDataByteArray) throws CMSException {
        if (cmsSignedDataByteArray == null || cmsSignedDataByteArray.length == 0) {
            return null;
        }

        ASN1Primitive asn1Primitive = null;
        try {
            asn1Primitive = ASN1Helper.toASN1Primitive(cmsSignedDataByteArray);
        } catch (IOException e) {
            throw new CMSException("CMS SignedData 를 읽을 수 없습니다.", e);
        }

        if (!ASN1Helper.isCMSSignedData(asn1Primitive)) {
            throw new CMSException("CMS SignedData 가 아닙니다.");
        }

        ContentInfo contentInfo = ContentInfo.getInstance(asn1Primitive);
        ASN1Sequence signedData = ASN1Sequence.getInstance(contentInfo.getContent());
        // EncapsulatedContentInfo is SEQUENCE { eContentType, [0] eContent OPTIONAL }, so a single
        // element means the content is already absent.
        ASN1Sequence encapContentInfo = ASN1Sequence.getInstance(signedData.getObjectAt(ENCAP_CONTENT_INFO_INDEX));

        // Already detached: the input array itself is returned, not a copy.
        if (encapContentInfo.size() < 2) {
            return cmsSignedDataByteArray;
        }

        // Rebuilds SignedData element by element, replacing only index 2 with a sequence that
        // holds just eContentType; a five-element SignedData still has five elements afterwards.
        ASN1EncodableVector signedDataVector = new ASN1EncodableVector();
        for (int i = 0; i < signedData.size(); i++) {
            signedDataVector.add(i == ENCAP_CONTENT_INFO_INDEX
                    ? new DERSequence(encapContentInfo.getObjectAt(0))
                    : signedData.getObjectAt(i));
        }

        ContentInfo detachedContentInfo = new ContentInfo(
                contentInfo.getContentType(),
                new DERSequence(signedDataVector));

        try {
            // The whole ContentInfo is re-encoded in DER, so if the input used another encoding
            // the bytes may also differ outside the removed content.
            return detachedContentInfo.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new CMSException("detached CMS SignedData 를 인코딩할 수 없습니다.", e);
        }
    }

    /**
     * Returns the same object when it is null or already detached; otherwise round-trips through
     * bytes: encode, strip eContent with the byte overload, and parse again.
     */
    public static CMSSignedData toDetachedCMSSignedData(CMSSignedData cmsSignedData) throws CMSException {
        if (cmsSignedData == null) {
            return null;
        }

        if (cmsSignedData.isDetachedSignature()) {
            return cmsSignedData;
        }

        byte[] cmsSignedDataByteArray = null;
        try {
            cmsSignedDataByteArray = cmsSignedData.getEncoded();
        } catch (IOException e) {
            throw new CMSException("CMS SignedData 를 인코딩할 수 없습니다.", e);
        }

        return new CMSSignedData(toDetachedCMSSignedData(cmsSignedDataByteArray));
    }

    /**
     * Appends certificates to the SignedData certificates field and returns a new CMSSignedData,
     * or the input itself when nothing new would be added. Signer signatures are unaffected
     * because the certificates field lies outside signerInfos.
     */
    public static CMSSignedData addCertificates(CMSSignedData cmsSignedData,
            Collection<X509Certificate> x509CertificateCollection) throws CMSException {
        if (cmsSignedData == null) {
            return null;
        }

        if (x509CertificateCollection == null || x509CertificateCollection.isEmpty()) {
            return cmsSignedData;
        }

        // Filtering runs before the archive check, so data with an archive time stamp is rejected
        // only when at least one certificate would really be added.
        List<X509CertificateHolder> x509CertificateHolderList = toNewCertificateHolders(cmsSignedData,
                x509CertificateCollection);
        if (x509CertificateHolderList.isEmpty()) {
            return cmsSignedData;
        }

        // Archive time stamps cover the SignedData certificates, so appending one would change
        // what they stamped.
        if (hasArchiveTimeStampToken(cmsSignedData)) {
            throw new CMSException("아카이브 타임스탬프가 있어 인증서를 더할 수 없습니다.");
        }

        ContentInfo contentInfo = cmsSignedData.toASN1Structure();
        ASN1Sequence signedData = ASN1Sequence.getInstance(contentInfo.getContent());

        ASN1EncodableVector certificateVector = new ASN1EncodableVector();
        ASN1TaggedObject crlsTaggedObject = null;
        // Scans only the optional fields between encapContentInfo and the last element. With both
        // certificates and crls present the sequence has six elements and i takes 3 and 4; with
        // neither, the body never runs.
        for (int i = ENCAP_CONTENT_INFO_INDEX + 1; i < signedData.size() - 1; i++) {
            ASN1Encodable element = signedData.getObjectAt(i);
            if (!(element instanceof ASN1TaggedObject)) {
                throw new CMSException("SignedData 에서 알 수 없는 요소를 만났습니다.");
            }

            ASN1TaggedObject asn1TaggedObject = (ASN1TaggedObject) element;
            if (asn1TaggedObject.getTagClass() != BERTags.CONTEXT_SPECIFIC) {
                throw new CMSException("SignedData 에서 알 수 없는 요소를 만났습니다.");
            }

            if (asn1TaggedObject.getTagNo() == CERTIFICATES_TAG_NO) {
                // The field is implicitly tagged, hence the false explicit flag; existing
                // certificates keep their order ahead of the new ones.
                ASN1Set asn1Set = ASN1Set.getInstance(asn1TaggedObject, false);
                for (int j = 0; j < asn1Set.size(); j++) {
                    certificateVector.add(asn1Set.getObjectAt(j));
                }
            } else if (asn1TaggedObject.getTagNo() == CRLS_TAG_NO) {
                // CRLs are kept as the original tagged object and written back after the
                // certificates.
                crlsTaggedObject = asn1TaggedObject;
            } else {
                // Any other element or tag stops the rewrite instead of silently dropping data it
                // does not recognise.
                throw new CMSException("SignedData 에서 알 수 없는 태그를 만났습니다. tag=" + asn1TaggedObject.getTagNo());
            }
        }

        for (X509CertificateHolder x509CertificateHolder : x509CertificateHolderList) {
            certificateVector.add(x509CertificateHolder.toASN1Structure());
        }

        // Rebuilt order is version, digestAlgorithms, encapContentInfo, [0] certificates, optional
        // [1] crls, signerInfos; the certificates field is written even when the original had
        // none.
        ASN1EncodableVector signedDataVector = new ASN1EncodableVector();
        for (int i = 0; i <= ENCAP_CONTENT_INFO_INDEX; i++) {
            signedDataVector.add(signedData.getObjectAt(i));
        }
        signedDataVector.add(new DERTaggedObject(false, CERTIFICATES_TAG_NO, new DERSet(certificateVector)));
        if (crlsTaggedObject != null) {
            signedDataVector.add(crlsTaggedObject);
        }
        signedDataVector.add(signedData.getObjectAt(signedData.size() - 1));// signerInfos

        log.debug("CMSHelper.addCertificates - 인증서 {}장을 더했습니다.", x509CertificateHolderList.size());

        return new CMSSignedData(new ContentInfo(contentInfo.getContentType(), new DERSequence(signedDataVector)));
    }

    /**
     * Converts candidates to holders and drops nulls, certificates already embedded and repeats
     * within the input, using holder equality and keeping input order. For input [A, B, A] with B
     * already embedded, the result is [A]. One encoding failure ends the whole call with
     * CMSException.
     */
    private static List<X509CertificateHolder> toNewCertificateHolders(CMSSignedData cmsSignedData,
            Collection<X509Certificate> x509CertificateCollection) throws CMSException {
        Collection<X509CertificateHolder> embeddedCollection = getCertificateHolders(cmsSignedData);
        List<X509CertificateHolder> x509CertificateHolderList = new ArrayList<>();

        for (X509Certificate x509Certificate : x509CertificateCollection) {
            if (x509Certificate == null) {
                continue;
            }
            X509CertificateHolder x509CertificateHolder = null;
            try {
                x509CertificateHolder = new JcaX509CertificateHolder(x509Certificate);
            } catch (CertificateEncodingException e) {
                throw new CMSException("인증서를 인코딩할 수 없습니다. " + x509Certificate.getSubjectX500Principal(), e);
            }

            if (embeddedCollection.contains(x509CertificateHolder)
                    || x509CertificateHolderList.contains(x509CertificateHolder)) {
                continue;
            }
            x509CertificateHolderList.add(x509CertificateHolder);
        }

        return x509CertificateHolderList;
    }

    /**
     * Returns an empty list for null; otherwise converts every embedded certificate holder through
     * CertificateHelper.toCertificate in store order, without removing duplicates.
     */
    public static List<X509Certificate> getCertificates(CMSSignedData cmsSignedData) throws CertificateException {
        List<X509Certificate> x509CertificateList = new ArrayList<>();
        if (cmsSignedData == null) {
            return x509CertificateList;
        }

        for (X509CertificateHolder x509CertificateHolder : getCertificateHolders(cmsSignedData)) {
            x509CertificateList.add(CertificateHelper.toCertificate(x509CertificateHolder));
        }

        return x509CertificateList;
    }

    /**
     * Matches each signer's SignerId against embedded certificates only and returns them in signer
     * order without repeats; a signer whose certificate is not embedded is logged and skipped, so
     * the list can be shorter than the signer count.
     */
    public static List<X509Certificate> getSignerCertificates(CMSSignedData cmsSignedData)
            throws CertificateException {
        List<X509Certificate> x509CertificateList = new ArrayList<>();
        if (cmsSignedData == null) {
            return x509CertificateList;
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        Collection<X509CertificateHolder> x509CertificateHolderCollection = getCertificateHolders(cmsSignedData);

        for (SignerInformation signerInformation : signerInformationCollection) {
            SignerId signerId = signerInformation.getSID();
            X509CertificateHolder matched = findBySID(signerId, x509CertificateHolderCollection);

            if (matched == null) {
                log.warn("CMSHelper.getSignerCertificates - 서명 인증서가 동봉되어 있지 않습니다. sid={}", signerId);
                continue;
            }

            X509Certificate x509Certificate = CertificateHelper.toCertificate(matched);
            // Several signers sharing one certificate give a single entry; a null conversion
            // result is dropped.
            if (x509Certificate == null || x509CertificateList.contains(x509Certificate)) {
                continue;
            }
            x509CertificateList.add(x509Certificate);
        }

        return x509CertificateList;
    }

    /**
     * True only if every signer, and recursively every time-stamp token in its attributes, has a
     * findable signer certificate whose issuer chain ends at a self-signed certificate within the
     * depth cap. The recursion starts with no extra certificates, depth 0 and fresh visited and
     * verified sets.
     */
    public static boolean hasCompleteCertificateChain(CMSSignedData cmsSignedData) throws CertificateException {
        if (cmsSignedData == null) {
            return false;
        }

        return hasCompleteCertificateChain(cmsSignedData, Collections.emptyList(), 0, new HashSet<>(),
                new HashSet<>());
    }

    /**
     * Walks issuers from the given certificate through the supplied list and returns the path,
     * starting with that certificate. For leaf, intermediate and self-signed root, the loop adds
     * the intermediate, then the root, and returns on the third pass with three entries; after ten
     * lookups the list may hold eleven, the last one unchecked.
     */
    public static List<X509Certificate> buildCertificateChain(X509Certificate x509Certificate,
            List<X509Certificate> x509CertificateList) {
        List<X509Certificate> chainCertificateList = new ArrayList<>();
        if (x509Certificate == null) {
            return chainCertificateList;
        }

        chainCertificateList.add(x509Certificate);
        X509Certificate current = x509Certificate;

        for (int depth = 0; depth < MAX_CERTIFICATE_CHAIN_DEPTH; depth++) {
            // A self-signed starting certificate yields a one-element list.
            if (CertificateHelper.isSelfSigned(current)) {
                return chainCertificateList;
            }

            X509Certificate issuerCertificate = CertificateHelper.findIssuerCertificate(current, x509CertificateList);
            if (issuerCertificate == null) {
                log.debug("CMSHelper.buildCertificateChain - 발급자 인증서가 없습니다. issuer={}", current.getIssuerX500Principal());
                return chainCertificateList;
            }

            // A repeated issuer would make the walk loop, so the path built so far is returned
            // instead.
            if (chainCertificateList.contains(issuerCertificate)) {
                log.warn("CMSHelper.buildCertificateChain - 인증서 체인이 순환합니다. subject={}", issuerCertificate.getSubjectX500Principal());
                return chainCertificateList;
            }

            chainCertificateList.add(issuerCertificate);
            current = issuerCertificate;
        }

        log.warn("CMSHelper.buildCertificateChain - 인증서 체인이 {} 단계를 넘었습니다. subject={}", MAX_CERTIFICATE_CHAIN_DEPTH,
                x509Certificate.getSubjectX500Principal());
        return chainCertificateList;
    }

    /**
     * Returns the last certificate of each chain that does not end self-signed, across signers and
     * nested time-stamp tokens and without duplicates; these are the certificates whose issuers
     * are still needed. The collector's boolean is ignored, so after an early stop the list holds
     * whatever was gathered until then.
     */
    public static List<X509Certificate> getChainBreakCertificates(CMSSignedData cmsSignedData)
            throws CertificateException {
        List<X509Certificate> breakCertificateList = new ArrayList<>();
        if (cmsSignedData == null) {
            return breakCertificateList;
        }

        collectChainBreakCertificates(cmsSignedData, Collections.emptyList(), 0, new HashSet<>(),
                breakCertificateList);
        return breakCertificateList;
    }

    /**
     * Uses a resolver configured by the three builder calls shown; the overload below does the
     * work.
     */
    public static CMSSignedData addMissingChainCertificates(CMSSignedData cmsSignedData)
            throws CertificateException, CMSException {
        return addMissingChainCertificates(cmsSignedData,
                new IssuerCertificateResolver().withNPKICertificates().withAIA().withLDAP());
    }

    /**
     * Returns null for null input and the input itself when no resolver is given. Issuers are
     * fetched in rounds because each fetched certificate can reveal the next break higher up the
     * chain.
     */
    public static CMSSignedData addMissingChainCertificates(CMSSignedData cmsSignedData,
            IssuerCertificateResolver issuerCertificateResolver) throws CertificateException, CMSException {
        if (cmsSignedData == null) {
            return null;
        }

        if (issuerCertificateResolver == null) {
            return cmsSignedData;
        }

        List<X509Certificate> resolvedCertificateList = new ArrayList<>();

        // Example with intermediate and root both missing: round 0 finds the leaf as the break and
        // fetches the intermediate; round 1 finds the intermediate as the break and fetches the
        // root; round 2 finds no break, and both certificates are added.
        for (int round = 0; round < MAX_CERTIFICATE_CHAIN_DEPTH; round++) {
            List<X509Certificate> breakCertificateList = new ArrayList<>();
            // Resolved certificates are passed as extras, so chains are built as if they were
            // embedded without rewriting the SignedData each round.
            collectChainBreakCertificates(cmsSignedData, resolvedCertificateList, 0, new HashSet<>(),
                    breakCertificateList);

            if (breakCertificateList.isEmpty()) {
                break;
            }

            int resolvedCount = 0;
            // One bad certificate does not end the round: resolver runtime errors, null results,
            // wrong issuers and duplicates are each skipped.
            for (X509Certificate x509Certificate : breakCertificateList) {
                X509Certificate issuerCertificate = null;
                try {
                    issuerCertificate = issuerCertificateResolver.findIssuerCertificate(x509Certificate);
                } catch (RuntimeException e) {
                    log.warn("CMSHelper.addMissingChainCertificates - 발급자를 조달하는 중 오류가 났습니다. issuer={}, cause={}"
                            , x509Certificate.getIssuerX500Principal(), e.toString());
                    continue;
                }
                if (issuerCertificate == null) {
                    log.debug("CMSHelper.addMissingChainCertificates - 발급자를 구하지 못했습니다. issuer={}"
                            , x509Certificate.getIssuerX500Principal());
                    continue;
                }
                if (!CertificateHelper.isIssuedBy(x509Certificate, issuerCertificate)) {
                    // 조달한 인증서가 실제 발급자인지 확인한다.
                    log.warn("CMSHelper.addMissingChainCertificates - 조달한 인증서가 발급자가 아니어서 버립니다. subject={}, issuer={}"
                            , issuerCertificate.getSubjectX500Principal(), x509Certificate.getIssuerX500Principal());
                    continue;
                }
                // Duplicates do not count as progress, so a round that only re-finds known issuers
                // ends the loop.
                if (resolvedCertificateList.contains(issuerCertificate)) {
                    continue;
                }

                resolvedCertificateList.add(issuerCertificate);
                resolvedCount++;
            }

            // With no progress, later rounds would see the same breaks, so the search stops.
            if (resolvedCount == 0) {
                break;
            }
        }

        // The list may be empty or hold certificates already embedded; addCertificates filters
        // these, returns the input when nothing is new, and may throw when an archive time stamp
        // is present.
        return addCertificates(cmsSignedData, resolvedCertificateList);
    }

    public static boolean hasTimeStampToken(CMSSignedData cmsSignedData) {
        return hasTimeStampToken(cmsSignedData, SignerInfoAttributeLocation.ALL);
    }

    /**
     * True as soon as any signer has a time-stamp attribute in the chosen location; null data or
     * no signers gives false.
     */
    public static boolean hasTimeStampToken(CMSSignedData cmsSignedData,
            SignerInfoAttributeLocation signerInfoAttributeLocation) {
        if (cmsSignedData == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        for (SignerInformation signerInformation : signerInformationCollection) {
            if (hasTimeStampToken(signerInformation, signerInfoAttributeLocation)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasTimeStampToken(SignerInformation signerInformation) {
        return hasTimeStampToken(signerInformation, SignerInfoAttributeLocation.ALL);
    }

    /**
     * A null location means ALL. Only the presence of an attribute from the time-stamp list is
     * checked, so malformed token values still count.
     */
    public static boolean hasTimeStampToken(SignerInformation signerInformation,
            SignerInfoAttributeLocation signerInfoAttributeLocation) {
        if (signerInformation == null) {
            return false;
        }

        SignerInfoAttributeLocation attributeLocation = signerInfoAttributeLocation == null
                ? SignerInfoAttributeLocation.ALL
                : signerInfoAttributeLocation;
        if (attributeLocation.includes(SignerInfoAttributeLocation.SIGNED)
                && hasTimeStampAttribute(signerInformation.getSignedAttributes())) {
            return true;
        }

        return attributeLocation.includes(SignerInfoAttributeLocation.UNSIGNED)
                && hasTimeStampAttribute(signerInformation.getUnsignedAttributes());
    }

    public static boolean hasArchiveTimeStampToken(CMSSignedData cmsSignedData) {
        if (cmsSignedData == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        for (SignerInformation signerInformation : signerInformationCollection) {
            if (hasArchiveTimeStampToken(signerInformation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks only in unsigned attributes and only for the archive attribute types; the attribute's
     * presence is enough.
     */
    public static boolean hasArchiveTimeStampToken(SignerInformation signerInformation) {
        if (signerInformation == null) {
            return false;
        }

        AttributeTable attributeTable = signerInformation.getUnsignedAttributes();
        if (attributeTable == null) {
            return false;
        }

        for (ASN1ObjectIdentifier asn1ObjectIdentifier : ARCHIVE_TIME_STAMP_ATTRIBUTE_OIDS) {
            if (attributeTable.get(asn1ObjectIdentifier) != null) {
                return true;
            }
        }

        return false;
    }

    public static List<CMSSignedData> getTimeStampTokens(CMSSignedData cmsSignedData) throws CMSException {
        return getTimeStampTokens(cmsSignedData, SignerInfoAttributeLocation.ALL);
    }

    /**
     * Concatenates the tokens of all signers in signer order; tokens nested inside tokens are not
     * included.
     */
    public static List<CMSSignedData> getTimeStampTokens(CMSSignedData cmsSignedData,
            SignerInfoAttributeLocation signerInfoAttributeLocation) throws CMSException {
        List<CMSSignedData> timeStampTokenList = new ArrayList<>();
        if (cmsSignedData == null) {
            return timeStampTokenList;
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        for (SignerInformation signerInformation : signerInformationCollection) {
            timeStampTokenList.addAll(getTimeStampTokens(signerInformation, signerInfoAttributeLocation));
        }

        return timeStampTokenList;
    }

    public static List<CMSSignedData> getTimeStampTokens(SignerInformation signerInformation) throws CMSException {
        return getTimeStampTokens(signerInformation, SignerInfoAttributeLocation.ALL);
    }

    /**
     * Signed attributes are read before unsigned ones, so with ALL the list starts with
     * signed-attribute tokens. Parse errors surfacing as IllegalArgumentException become
     * CMSException; a CMSException from building a token passes through.
     */
    public static List<CMSSignedData> getTimeStampTokens(SignerInformation signerInformation,
            SignerInfoAttributeLocation signerInfoAttributeLocation) throws CMSException {
        List<CMSSignedData> timeStampTokenList = new ArrayList<>();
        if (signerInformation == null) {
            return timeStampTokenList;
        }

        SignerInfoAttributeLocation attributeLocation = signerInfoAttributeLocation == null
                ? SignerInfoAttributeLocation.ALL
                : signerInfoAttributeLocation;
        try {
            if (attributeLocation.includes(SignerInfoAttributeLocation.SIGNED)) {
                addTimeStampTokens(signerInformation.getSignedAttributes(), timeStampTokenList);
            }
            if (attributeLocation.includes(SignerInfoAttributeLocation.UNSIGNED)) {
                addTimeStampTokens(signerInformation.getUnsignedAttributes(), timeStampTokenList);
            }
        } catch (IllegalArgumentException e) {
            throw new CMSException("타임스탬프 토큰을 해석할 수 없습니다.", e);
        }

        return timeStampTokenList;
    }

    /**
     * Decides by the encapsulated content type alone, true when it is TSTInfo; no signature is
     * checked.
     */
    public static boolean isTimeStampToken(CMSSignedData cmsSignedData) {
        if (cmsSignedData == null) {
            return false;
        }
        return PKCSObjectIdentifiers.id_ct_TSTInfo.getId().equals(cmsSignedData.getSignedContentTypeOID());
    }

    /**
     * Recursive worker. The lookup pool is the certificates embedded here plus those handed down
     * from enclosing levels, so a token's signer may be found in an outer CMS. Visited token keys
     * and verified certificates are shared by the whole recursion, and any failing signer or token
     * makes the result false.
     */
    private static boolean hasCompleteCertificateChain(CMSSignedData cmsSignedData,
            List<X509Certificate> extraCertificateList, int timeStampNestingDepth, Set<String> visitedTokenSet,
            Set<X509Certificate> verifiedCertificateSet) throws CertificateException {
        List<X509Certificate> embeddedCertificateList = toDistinctCertificateList(cmsSignedData);
        List<X509Certificate> chainCertificateList = new ArrayList<>(embeddedCertificateList);
        for (X509Certificate x509Certificate : extraCertificateList) {
            if (!chainCertificateList.contains(x509Certificate)) {
                chainCertificateList.add(x509Certificate);
            }
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        // A SignedData with no signers has nothing to anchor a chain and counts as incomplete.
        if (signerInformationCollection.isEmpty()) {
            log.warn("CMSHelper.hasCompleteCertificateChain - 서명 정보가 없습니다.");
            return false;
        }

        for (SignerInformation signerInformation : signerInformationCollection) {
            SignerId signerId = signerInformation.getSID();
            X509Certificate signerCertificate = findBySID(signerId, chainCertificateList);
            if (signerCertificate == null) {
                log.warn("CMSHelper.hasCompleteCertificateChain - 서명 인증서를 찾을 수 없습니다. sid={}", signerId);
                return false;
            }

            // Only logged: a signer certificate found among the outer extras still counts and the
            // chain check continues.
            if (!embeddedCertificateList.contains(signerCertificate)) {
                // nested TST의 TSA 인증서는 바깥 CMS 에 동봉된 인증서로도 체인을 조립할 수 있다.
                log.warn("CMSHelper.hasCompleteCertificateChain - TST 에 TSA 인증서가 동봉되어 있지 않아 외부 CMS 인증서로 체인을 조립했습니다. sid={}"
                        , signerId);
            }

            // A chain already proven for an earlier signer or token shortens this walk through the
            // shared verified set.
            if (!isCertificateChainComplete(signerCertificate, chainCertificateList, verifiedCertificateSet)) {
                return false;
            }

            List<CMSSignedData> timeStampTokenList = null;
            try {
                timeStampTokenList = getTimeStampTokens(signerInformation);
            } catch (Exception e) {
                log.warn("CMSHelper.hasCompleteCertificateChain - 타임스탬프 토큰을 해석할 수 없습니다. sid={}, cause={}", signerId
                        , e.toString());
                return false;
            }

            for (CMSSignedData timeStampToken : timeStampTokenList) {
                String tokenKey = null;
                try {
                    tokenKey = toTokenKey(timeStampToken);
                } catch (Exception e) {
                    log.warn("CMSHelper.hasCompleteCertificateChain - 타임스탬프 토큰을 해석할 수 없습니다. sid={}, cause={}"
                            , signerId, e.toString());
                    return false;
                }
                // Each token is checked once: a token whose SHA-256 key was seen anywhere in the
                // walk is skipped, even under another signer.
                if (!visitedTokenSet.add(tokenKey)) {
                    continue;
                }
                // Runs after the visited check, so a repeat of a known token never trips the
                // limit. Tokens inside a depth-5 token are not descended into; the call fails
                // instead.
                if (timeStampNestingDepth >= MAX_TIME_STAMP_NESTING_DEPTH) {
                    log.warn("CMSHelper.hasCompleteCertificateChain - 타임스탬프 중첩이 {} 단계를 넘었습니다. sid={}", MAX_TIME_STAMP_NESTING_DEPTH
                            , signerId);
                    return false;
                }

                // The current pool, outer extras included, is passed down, so deeper tokens see
                // every certificate of their ancestors.
                if (!hasCompleteCertificateChain(timeStampToken, chainCertificateList, timeStampNestingDepth + 1,
                        visitedTokenSet, verifiedCertificateSet)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Succeeds when the walk reaches a self-signed certificate or one already verified, and only
     * then adds the whole path to the verified set. Fails on a missing issuer, a cycle, or when
     * ten lookups end without success, so a chain can hold at most ten certificates counting both
     * ends.
     */
    private static boolean isCertificateChainComplete(X509Certificate signerCertificate,
            List<X509Certificate> chainCertificateList, Set<X509Certificate> verifiedCertificateSet) {
        List<X509Certificate> visitedCertificateList = new ArrayList<>();
        visitedCertificateList.add(signerCertificate);
        X509Certificate current = signerCertificate;

        for (int depth = 0; depth < MAX_CERTIFICATE_CHAIN_DEPTH; depth++) {
            if (verifiedCertificateSet.contains(current) || CertificateHelper.isSelfSigned(current)) {
                verifiedCertificateSet.addAll(visitedCertificateList);
                return true;
            }

            X509Certificate issuerCertificate = CertificateHelper.findIssuerCertificate(current, chainCertificateList);
            if (issuerCertificate == null) {
                log.debug("CMSHelper.isCertificateChainComplete - 발급자 인증서가 없습니다. issuer={}", current.getIssuerX500Principal());
                return false;
            }

            // This list holds only the current walk's path, unlike the shared verified set.
            if (visitedCertificateList.contains(issuerCertificate)) {
                log.warn("CMSHelper.isCertificateChainComplete - 인증서 체인이 순환합니다. subject={}"
                        , issuerCertificate.getSubjectX500Principal());
                return false;
            }

            visitedCertificateList.add(issuerCertificate);
            current = issuerCertificate;
        }

        log.warn("CMSHelper.isCertificateChainComplete - 인증서 체인이 {} 단계를 넘었습니다. subject={}", MAX_CERTIFICATE_CHAIN_DEPTH
                , signerCertificate.getSubjectX500Principal());
        return false;
    }

    /**
     * Same traversal as the chain check, but it records each chain's last certificate when that is
     * not self-signed instead of stopping. It returns false and stops at a missing signer
     * certificate, an unreadable token or too deep nesting; breaks found before that stay in the
     * list.
     */
    private static boolean collectChainBreakCertificates(CMSSignedData cmsSignedData,
            List<X509Certificate> extraCertificateList, int timeStampNestingDepth, Set<String> visitedTokenSet,
            List<X509Certificate> breakCertificateList) throws CertificateException {
        List<X509Certificate> chainCertificateList = toDistinctCertificateList(cmsSignedData);
        for (X509Certificate x509Certificate : extraCertificateList) {
            if (!chainCertificateList.contains(x509Certificate)) {
                chainCertificateList.add(x509Certificate);
            }
        }

        @SuppressWarnings("unchecked")
        Collection<SignerInformation> signerInformationCollection = cmsSignedData.getSignerInfos().getSigners();
        if (signerInformationCollection.isEmpty()) {
            log.warn("CMSHelper.collectChainBreakCertificates - 서명 정보가 없습니다.");
            return false;
        }

        for (SignerInformation signerInformation : signerInformationCollection) {
            SignerId signerId = signerInformation.getSID();
            X509Certificate signerCertificate = findBySID(signerId, chainCertificateList);
            if (signerCertificate == null) {
                log.warn("CMSHelper.collectChainBreakCertificates - 서명 인증서를 찾을 수 없습니다. sid={}", signerId);
                return false;
            }

            // The last entry is where the walk stopped: a self-signed root, a certificate whose
            // issuer is missing, one whose issuer is already in the chain, or the eleventh entry
            // after ten lookups.
            List<X509Certificate> certificateChainList = buildCertificateChain(signerCertificate, chainCertificateList);
            X509Certificate lastCertificate = certificateChainList.get(certificateChainList.size() - 1);
            if (!CertificateHelper.isSelfSigned(lastCertificate) && !breakCertificateList.contains(lastCertificate)) {
                breakCertificateList.add(lastCertificate);
            }

            List<CMSSignedData> timeStampTokenList = null;
            try {
                timeStampTokenList = getTimeStampTokens(signerInformation);
            } catch (Exception e) {
                log.warn("CMSHelper.collectChainBreakCertificates - 타임스탬프 토큰을 해석할 수 없습니다. sid={}, cause={}", signerId
                        , e.toString());
                return false;
            }

            for (CMSSignedData timeStampToken : timeStampTokenList) {
                String tokenKey = null;
                try {
                    tokenKey = toTokenKey(timeStampToken);
                } catch (Exception e) {
                    log.warn("CMSHelper.collectChainBreakCertificates - 타임스탬프 토큰을 해석할 수 없습니다. sid={}, cause={}"
                            , signerId, e.toString());
                    return false;
                }
                if (!visitedTokenSet.add(tokenKey)) {
                    continue;
                }
                if (timeStampNestingDepth >= MAX_TIME_STAMP_NESTING_DEPTH) {
                    log.warn("CMSHelper.collectChainBreakCertificates - 타임스탬프 중첩이 {} 단계를 넘었습니다. sid={}", MAX_TIME_STAMP_NESTING_DEPTH
                            , signerId);
                    return false;
                }

                if (!collectChainBreakCertificates(timeStampToken, chainCertificateList, timeStampNestingDepth + 1,
                        visitedTokenSet, breakCertificateList)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Appends each value of each matching attribute as a CMSSignedData, ordered by
     * TIME_STAMP_ATTRIBUTE_OIDS, then attribute, then value; an attribute with two values yields
     * two tokens. A null table adds nothing.
     */
    private static void addTimeStampTokens(AttributeTable attributeTable, List<CMSSignedData> timeStampTokenList)
            throws CMSException {
        if (attributeTable == null) {
            return;
        }

        for (ASN1ObjectIdentifier oid : TIME_STAMP_ATTRIBUTE_OIDS) {
            @SuppressWarnings("unchecked")
            ASN1EncodableVector asn1EncodableVector = attributeTable.getAll(oid);
            if (asn1EncodableVector == null) {
                continue;
            }

            for (int i = 0; i < asn1EncodableVector.size(); i++) {
                Attribute attribute = Attribute.getInstance(asn1EncodableVector.get(i));
                for (ASN1Encodable attributeValue : attribute.getAttributeValues()) {
                    timeStampTokenList.add(new CMSSignedData(ContentInfo.getInstance(attributeValue)));
                }
            }
        }
    }

    /**
     * Presence test only: values are not parsed, so this never fails on malformed tokens.
     */
    private static boolean hasTimeStampAttribute(AttributeTable attributeTable) {
        if (attributeTable == null) {
            return false;
        }

        for (ASN1ObjectIdentifier oid : TIME_STAMP_ATTRIBUTE_OIDS) {
            @SuppressWarnings("unchecked")
            ASN1EncodableVector asn1EncodableVector = attributeTable.getAll(oid);
            if (asn1EncodableVector != null && asn1EncodableVector.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops nulls and repeats by X509Certificate equality, keeping first-seen order.
     */
    private static List<X509Certificate> toDistinctCertificateList(CMSSignedData cmsSignedData)
            throws CertificateException {
        List<X509Certificate> x509CertificateList = new ArrayList<>();
        for (X509Certificate x509Certificate : getCertificates(cmsSignedData)) {
            if (x509Certificate != null && !x509CertificateList.contains(x509Certificate)) {
                x509CertificateList.add(x509Certificate);
            }
        }
        return x509CertificateList;
    }

    /**
     * Returns the first certificate the SignerId matches, or null. Each candidate is wrapped in a
     * holder for matching, so a certificate encoding failure surfaces as CertificateException.
     */
    private static X509Certificate findBySID(SignerId signerId, List<X509Certificate> x509CertificateList)
            throws CertificateException {
        for (X509Certificate x509Certificate : x509CertificateList) {
            if (signerId.match(new JcaX509CertificateHolder(x509Certificate))) {
                return x509Certificate;
            }
        }
        return null;
    }

    /**
     * Holder variant that matches directly against embedded holders; first match or null.
     */
    private static X509CertificateHolder findBySID(SignerId signerId,
            Collection<X509CertificateHolder> x509CertificateHolderCollection) {
        for (X509CertificateHolder x509CertificateHolder : x509CertificateHolderCollection) {
            if (signerId.match(x509CertificateHolder)) {
                return x509CertificateHolder;
            }
        }
        return null;
    }

    /**
     * Key for the visited set: hex SHA-256 of the token's encoding, so byte-identical tokens share
     * a key. Digest or encoding failures surface through the declared Exception.
     */
    private static String toTokenKey(CMSSignedData timeStampToken) throws Exception {
        return Hex.toHexString(MessageDigest.getInstance("SHA-256").digest(timeStampToken.getEncoded()));
    }

    /**
     * Callers must pass non-null data. Returns a fresh empty list when there is no certificate
     * store; otherwise a null selector asks the store for all of its certificates.
     */
    @SuppressWarnings("unchecked")
    private static Collection<X509CertificateHolder> getCertificateHolders(CMSSignedData cmsSignedData) {
        if (cmsSignedData.getCertificates() == null) {
            return new ArrayList<>();
        }
        return cmsSignedData.getCertificates().getMatches(null);
    }

    /**
     * Selects which SignerInfo attribute set is searched for time-stamp attributes.
     */
    public enum SignerInfoAttributeLocation {
        SIGNED,
        UNSIGNED,
        ALL;

        /**
         * ALL includes every value, while SIGNED or UNSIGNED includes only itself:
         * ALL.includes(SIGNED) and SIGNED.includes(SIGNED) are true, SIGNED.includes(UNSIGNED) and
         * SIGNED.includes(ALL) are false.
         */
        boolean includes(SignerInfoAttributeLocation signerInfoAttributeLocation) {
            return this == ALL || this == signerInfoAttributeLocation;
        }
    }
}
