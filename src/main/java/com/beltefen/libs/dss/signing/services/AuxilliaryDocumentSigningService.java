/*
 * Signs a document in three chained stages. quickSignDocument turns loose arguments into a
 * RemoteSignatureParameters. signDocument fills in defaults: signing date, timestamp parameters,
 * packaging, and the certificate and chain from the key entry. signPreparedDocument gets the data
 * to sign from a RemoteDocumentSignatureService, signs it through the token connection and embeds
 * the resulting value. The static methods take the signing service and the LT-to-T fallback flag
 * as arguments, while the abstract instance methods leave both to an implementation. The
 * parameters object is changed in place as it passes through, so a caller that reuses it sees the
 * filled-in values.
 */
package com.beltefen.libs.dss.signing.services;

import com.beltefen.libs.dss.signing.models.BasicSignatureLevel;

import eu.europa.esig.dss.alert.exception.AlertException;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureForm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.ws.converter.DTOConverter;
import eu.europa.esig.dss.ws.dto.RemoteCertificate;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.dto.ToBeSignedDTO;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureService;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteBLevelParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureImageParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteTimestampParameters;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Сервис за потпишување документа, проширен со дополнителни методи.
 *
 */
public interface AuxilliaryDocumentSigningService 
{
	/**
	 * Declared in an interface, so it is implicitly static and final; the static signing methods
	 * log through it.
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(AuxilliaryDocumentSigningService.class);
	
	/**
	 * The instance forms drop the signing service and the fallback flag; an implementation
	 * supplies both, as AuxilliaryDocumentSigningServiceImpl does by passing itself and its own
	 * flag.
	 */
	public RemoteDocument quickSignDocument(
		RemoteDocument document,
		DigestAlgorithm digestAlgorithm,
		Date signingDate,
		SignatureLevel signatureLevel, 
		SignaturePackaging signaturePackaging,
		DigestAlgorithm timestampDigestAlgo,
		RemoteSignatureImageParameters imageParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken);
	
	public RemoteDocument signDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		RemoteTimestampParameters timestampParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken)
		throws RuntimeException;
	
	public RemoteDocument signPreparedDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken)
		throws RuntimeException;
	
	/**
	 * In the implementation this builds the format services, so it has to run after configuration
	 * and before any signing call.
	 */
	public void init();
	
	public void destroy();
	
	/**
	 * Потпишува документ
	 * @param document
	 * @param primarySignatureDigestAlgorithm
	 * @param signingDate
	 * @param signatureLevel
	 * @param signaturePackaging
	 * @param timestampDigestAlgorithm
	 * @param imageParameters
	 * @param qscdConnection
	 * @param signatureToken
	 * @param docSigService
	 * @param degradeLTtoT
	 * @return
	 * @throws RuntimeException
	 */
	public static RemoteDocument quickSignDocument(
		RemoteDocument document,
		DigestAlgorithm primarySignatureDigestAlgorithm,
		Date signingDate,
		SignatureLevel signatureLevel, 
		SignaturePackaging signaturePackaging,
		DigestAlgorithm timestampDigestAlgorithm,
		RemoteSignatureImageParameters imageParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken,
		RemoteDocumentSignatureService docSigService,
		boolean degradeLTtoT)
	{
		// Each nullable argument is applied only when present, so signDocument's defaults cover
		// the rest wherever it sets them.
		RemoteSignatureParameters parameters = new RemoteSignatureParameters();

		// Set digest algorithms
		parameters.setDigestAlgorithm(primarySignatureDigestAlgorithm != null ? 
			primarySignatureDigestAlgorithm : document.getDigestAlgorithm());

		// Fresh B-level parameters are created only to carry a signing date; without one,
		// signDocument later stamps the current time.
		if (signingDate != null) 
		{
			parameters.setBLevelParams(new RemoteBLevelParameters());
			parameters.getBLevelParams().setSigningDate(signingDate);
		}

		// Set signature level
		parameters.setSignatureLevel(signatureLevel);

		// Stays null when no timestamp digest is given, and signDocument then leaves all three
		// timestamp parameter slots untouched.
		RemoteTimestampParameters timestampParameters = null;
		if (timestampDigestAlgorithm != null) 
		{
			timestampParameters = new RemoteTimestampParameters();
			timestampParameters.setDigestAlgorithm(timestampDigestAlgorithm);
		}

		if (imageParameters != null) 
			parameters.setImageParameters(imageParameters);

		if (signaturePackaging != null) 
			parameters.setSignaturePackaging(signaturePackaging);

		// signatureLevel must not be null here, since its form is read unconditionally; only XAdES
		// combined with INTERNALLY_DETACHED packaging sets detached contents.
		if (signatureLevel.getSignatureForm() == SignatureForm.XAdES &&
			signaturePackaging == SignaturePackaging.INTERNALLY_DETACHED) 
		{
			// The document itself is the detached content.
			parameters.setDetachedContents(Arrays.asList(document));
		}

		return signDocument(document, parameters, timestampParameters, qscdConnection, signatureToken, docSigService, degradeLTtoT);
	}
	
	/**
	 * Потпишува документ
	 * @param document
	 * @param parameters
	 * @param qscdConnection
	 * @param signatureToken
	 * @return
	 * @throws RuntimeException
	 */
	public static RemoteDocument signDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		RemoteTimestampParameters timestampParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken,
		RemoteDocumentSignatureService docSigService,
		boolean degradeLTtoT)
		throws RuntimeException
	{
		// Checked here as well as in signPreparedDocument, because parameters and signatureToken
		// are dereferenced below before that method runs.
		checkInputData(document, parameters, qscdConnection, signatureToken, docSigService);
		
		// A key entry without a certificate fails here with a NullPointerException carrying this
		// message, before anything is sent to the service.
		RemoteCertificate certificateToken = new RemoteCertificate(
			Objects.requireNonNull(signatureToken.getCertificate(), 
			"Немамо приступ до сертификата на картици!").getEncoded());

		RemoteBLevelParameters bLevelParams = parameters.getBLevelParams();
		if (bLevelParams == null || bLevelParams.getSigningDate() == null)
		{
			// Only missing parameters are replaced, so the caller's other B-level settings stay.
			// The new parameters are assigned back to the local variable, so setSigningDate acts
			// on the object now held by parameters.
			if (bLevelParams == null)
				parameters.setBLevelParams(bLevelParams = new RemoteBLevelParameters());
			bLevelParams.setSigningDate(new Date());
		}

		// Use the same timestamp parameters for all timestamps
		if(timestampParameters != null)
		{
			// One object serves content, signature and archive timestamps, so a change to it
			// affects all three.
			parameters.setContentTimestampParameters(timestampParameters);
			parameters.setSignatureTimestampParameters(timestampParameters);
			parameters.setArchiveTimestampParameters(timestampParameters);
		}
		
		SignaturePackaging signaturePackaging = parameters.getSignaturePackaging();

		// Pick a default packaging by signature form, if not set
		SignatureLevel signatureLevel = parameters.getSignatureLevel();		
		// A default is chosen only when packaging is unset and a level is known; with no level,
		// packaging stays null.
		if(signaturePackaging == null && signatureLevel != null)
		{
			SignatureForm signatureForm = signatureLevel.getSignatureForm();
			
			// For example, a PAdES level gives ENVELOPED, while a CAdES or JAdES level falls to
			// the default branch and gets ENVELOPING.
			switch (signatureForm)
			{
				case XAdES:
				case PAdES:
				case PKCS7:
					signaturePackaging = SignaturePackaging.ENVELOPED;
					break;
				default:
					signaturePackaging = SignaturePackaging.ENVELOPING;
			}
			
			parameters.setSignaturePackaging(signaturePackaging);
		}
		
		// The signing certificate and encryption algorithm are always taken from the key entry,
		// replacing anything the caller set in parameters.
		parameters.setSigningCertificate(certificateToken);
		parameters.setEncryptionAlgorithm(signatureToken.getEncryptionAlgorithm());

		CertificateToken[] certificateChain = signatureToken.getCertificateChain();

		// A null or empty chain leaves whatever chain the caller already set.
		if (certificateChain != null && certificateChain.length > 0) 
		{
			parameters.setCertificateChain(
				Arrays.asList(certificateChain).stream().
				map(e -> new RemoteCertificate(e.getEncoded())).
				collect(Collectors.toList()));
		} 

		return signPreparedDocument(document, parameters, qscdConnection, signatureToken, docSigService, degradeLTtoT);
	}
	
	/**
	 * Потпишува документ
	 * @param document
	 * @param parameters
	 * @param qscdConnection
	 * @param signatureToken
	 * @return
	 * @throws RuntimeException
	 */
	public static RemoteDocument signPreparedDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken,
		RemoteDocumentSignatureService docSigService,
		boolean degradeLTtoT)
		throws RuntimeException
	{
		// Repeated so that this public method can also be called directly with already prepared
		// parameters.
		checkInputData(document, parameters, qscdConnection, signatureToken, docSigService);
		LOGGER.debug("Signing - create data to sign");
		
		// Only the bytes the service builds here go to the token, not the document itself.
		ToBeSignedDTO dataToSign = docSigService.getDataToSign(document, parameters);
		LOGGER.debug("Signing - signing document digest");
		
		// Uses the digest algorithm from the same parameters object the service just read in
		// getDataToSign.
		SignatureValue signatureValue = qscdConnection.sign(
			DTOConverter.toToBeSigned(dataToSign), 
			parameters.getDigestAlgorithm(), 
			signatureToken);

		try
		{
			LOGGER.debug("Signing - embedding signature");
			
			// An AlertException thrown while embedding leads to the fallback below; any other
			// exception passes straight through.
			return docSigService.signDocument(
				document, 
				parameters, 
				DTOConverter.toSignatureValueDTO(signatureValue));
		}
		catch(AlertException ae)
		{
			// The fallback applies only when the flag is set and the level maps to BASELINE_LT; in
			// every other case the original exception is rethrown.
			BasicSignatureLevel basicLevel = BasicSignatureLevel.valueBySignatureLevel(parameters.getSignatureLevel());
			
			if(degradeLTtoT && basicLevel == BasicSignatureLevel.BASELINE_LT)
			{
				LOGGER.warn("LT signature failed. Retrying with T level...");
				
				// The level is changed in the caller's parameters object, and the signature value
				// computed above is reused, so the token is not asked to sign again. If the
				// level's string form is PAdES-BASELINE-LT, the lookup is for PAdES-BASELINE-T.
				parameters.setSignatureLevel(
					SignatureLevel.valueByName(parameters.getSignatureLevel().toString().replace("-LT","-T")));
				
				// A failure in this second attempt propagates, and no further retry is made.
				return docSigService.signDocument(
					document, 
					parameters, 
					DTOConverter.toSignatureValueDTO(signatureValue));
			}
			else
			{
				throw ae;
			}
		}
	}
	
	/**
	 * Валидира влезни податоци
	 * @param document
	 * @param parameters
	 * @param qscdConnection
	 */
	public static void checkInputData(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken,
		RemoteDocumentSignatureService docSigService)
	{
		//Не постои документ?
		Objects.requireNonNull(document, "Документ мора бити изабран!");
		
		//Документот нема содржина?
		if(document.getBytes().length <= 0)
		{
			// An empty byte array is rejected. The checks run in order, so the first missing input
			// decides which message is thrown.
			throw new RuntimeException("Садржај документа за потпис је празан!");
		}
		
		//Немаме параметри?
		Objects.requireNonNull(parameters, "Параметри документа не могу бити NULL!");
		
		//Не постои конекција со паметната картица?
		Objects.requireNonNull(qscdConnection, "Веза ка паметној картици није подешена!");
		
		//Не постои клуч одабран за потпис?
		Objects.requireNonNull(signatureToken, "Не постоји кључ одабран за потписивање!");
		
		//Не постои сервис за потпишување?
		Objects.requireNonNull(docSigService, "Сервис за потписивање је null!");
	}
}
