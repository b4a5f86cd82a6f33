/*
 * Implements the signing interface on top of DSS's RemoteDocumentSignatureServiceImpl, passing
 * itself as the signing service and its degradeLTtoT flag to the interface's static methods.
 * Configuration arrives through setters. If createDefaultService is set, init then builds one
 * certificate verifier and one service per format (CAdES, ASiC with CAdES, XAdES, ASiC with XAdES,
 * PAdES, JAdES), all sharing that verifier and the TSP source. The sources and the OCSP, CRL and
 * overlap flags must therefore be set before init, because later changes do not reach the services
 * already built. PAdES parameters additionally receive the configured application name.
 */
package com.beltefen.libs.dss.signing.services;

import com.beltefen.libs.dss.signing.utils.CustomPdfSignatureFieldPositionChecker;
import com.beltefen.libs.dss.signing.utils.CustomRevocationDataLoadingStrategyFactory;

import eu.europa.esig.dss.asic.cades.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.asic.xades.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.jades.signature.JAdESService;
import eu.europa.esig.dss.model.SerializableSignatureParameters;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.pdf.pdfbox.PdfBoxNativeObjectFactory;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.validation.RevocationDataVerifier;
import eu.europa.esig.dss.spi.validation.TimestampTokenVerifier;
import eu.europa.esig.dss.spi.x509.aia.AIASource;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;
import eu.europa.esig.dss.spi.x509.tsp.TSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;
import eu.europa.esig.dss.ws.dto.RemoteDocument;
import eu.europa.esig.dss.ws.signature.common.RemoteDocumentSignatureServiceImpl;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureImageParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteTimestampParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuxilliaryDocumentSigningServiceImpl extends RemoteDocumentSignatureServiceImpl implements AuxilliaryDocumentSigningService 
{
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AuxilliaryDocumentSigningServiceImpl.class);
	
	/**
	 * Read only in init, apart from degradeLTtoT, which is read on every signing call and so can
	 * change at any time.
	 */
	private boolean createDefaultService;
	private boolean forbidVisualPdfOverlap;
	private boolean useOCSP;
	private boolean useCRL;
	private boolean degradeLTtoT;
	
	/**
	 * Handed to the verifier and the services in init; a null OCSP or CRL source switches off that
	 * kind of revocation lookup whatever the matching flag says.
	 */
	private AIASource aiaSource;
	private CRLSource crlSource;
	private OCSPSource ocspSource;
	private TSPSource tspSource;
	private String appName;

	/**
	 * Each override adds this instance as the signing service and the current fallback flag, then
	 * delegates to the static form of the same name.
	 */
	@Override
	public RemoteDocument quickSignDocument(
		RemoteDocument document,
		DigestAlgorithm digestAlgorithm,
		Date signingDate,
		SignatureLevel signatureLevel, 
		SignaturePackaging signaturePackaging,
		DigestAlgorithm timestampDigestAlgo,
		RemoteSignatureImageParameters imageParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken)
	{
		return AuxilliaryDocumentSigningService.quickSignDocument(document, digestAlgorithm, signingDate,
			signatureLevel, signaturePackaging, timestampDigestAlgo, imageParameters, qscdConnection, 
			signatureToken, this, degradeLTtoT);
	}

	@Override
	public RemoteDocument signDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		RemoteTimestampParameters timestampParameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken)
		throws RuntimeException
	{
		return AuxilliaryDocumentSigningService.signDocument(document, parameters, timestampParameters, 
			qscdConnection, signatureToken, this, degradeLTtoT);
	}

	@Override
	public RemoteDocument signPreparedDocument(
		RemoteDocument document,
		RemoteSignatureParameters parameters,
		SignatureTokenConnection qscdConnection,
		DSSPrivateKeyEntry signatureToken)
		throws RuntimeException
	{
		return AuxilliaryDocumentSigningService.signPreparedDocument(document, parameters, qscdConnection, 
			signatureToken, this, degradeLTtoT);
	}
	
	/**
	 * Called by the parent when it converts remote parameters for PAdES. The cast relies on the
	 * parent returning PAdESSignatureParameters, and a null appName keeps whatever the parent set.
	 */
	@Override
	protected SerializableSignatureParameters getPAdESSignatureParameters(RemoteSignatureParameters remoteParameters) 
	{
		PAdESSignatureParameters pAdESSignatureParameters = 
			(PAdESSignatureParameters) super.getPAdESSignatureParameters(remoteParameters); 
		
		if(appName != null)
		{
			pAdESSignatureParameters.setAppName(appName);
		}
		
		return pAdESSignatureParameters;
	}

	@Override
	public void init() 
	{
		// When false, init does nothing and the parent's format services stay as they were.
		if (createDefaultService)
		{
			// Local copies shadow the fields. For example, useOCSP set to true with no ocspSource
			// gives false, so neither the verifier nor the loading strategy tries OCSP.
			boolean useOCSP = (ocspSource == null ? false : this.useOCSP);
			boolean useCRL = (crlSource == null ? false : this.useCRL);
			
			CommonCertificateVerifier verifier = new CommonCertificateVerifier(true);
			verifier.setTrustedCertSources(new TrustedListsCertificateSource());
			verifier.setAIASource(aiaSource);
			
			if (useOCSP)
			{
				verifier.setOcspSource(ocspSource);
			}
			
			if (useCRL)
			{
				verifier.setCrlSource(crlSource);
			}
			
			// Revocation is checked even for chains that do not end at a trusted certificate.
			verifier.setCheckRevocationForUntrustedChains(true);
			
			// The factory receives the same effective flags that decided which sources the
			// verifier got, keeping the two in step.
			CustomRevocationDataLoadingStrategyFactory revoFactory = new CustomRevocationDataLoadingStrategyFactory();
			revoFactory.setUseOCSP(useOCSP);
			revoFactory.setUseCRL(useCRL);
			verifier.setRevocationDataLoadingStrategyFactory(revoFactory);
			
			TimestampTokenVerifier ttVerifier = TimestampTokenVerifier.createDefaultTimestampTokenVerifier();
			// Timestamps whose certificate chains are not trusted are still accepted.
			ttVerifier.setAcceptUntrustedCertificateChains(true);
			verifier.setTimestampTokenVerifier(ttVerifier);
			
			RevocationDataVerifier revocationDataVerifier = RevocationDataVerifier.createDefaultRevocationDataVerifier();
			verifier.setRevocationDataVerifier(revocationDataVerifier);
			
			// Every format service gets the same verifier and TSP source; a null tspSource is
			// passed on as it is.
			CAdESService cadesService = new CAdESService(verifier);
			cadesService.setTspSource(tspSource);
			setCadesService(cadesService);

			ASiCWithCAdESService asicCadesService = new ASiCWithCAdESService(verifier);
			asicCadesService.setTspSource(tspSource);
			setAsicWithCAdESService(asicCadesService);

			XAdESService xadesService = new XAdESService(verifier);
			xadesService.setTspSource(tspSource);
			setXadesService(xadesService);

			ASiCWithXAdESService asicXadesService = new ASiCWithXAdESService(verifier);
			asicXadesService.setTspSource(tspSource);
			setAsicWithXAdESService(asicXadesService);

			PAdESService padesService = new PAdESService(verifier);
			padesService.setTspSource(tspSource);

			// When overlap is allowed, a PdfBox factory with the custom position checker replaces
			// the default one; when overlap is forbidden, the default checker stays.
			if (forbidVisualPdfOverlap)
			{
				/* This is the default behaviour, no need to overwrite it. */
			}
			else 
			{
				PdfBoxNativeObjectFactory pdfFactory = new PdfBoxNativeObjectFactory();
				pdfFactory.setPdfSignatureFieldPositionChecker(new CustomPdfSignatureFieldPositionChecker());
				padesService.setPdfObjFactory(pdfFactory);
			}

			setPadesService(padesService);

			JAdESService jadesService = new JAdESService(verifier);
			jadesService.setTspSource(tspSource);
			setJadesService(jadesService);
		}	
	}

	@Override
	public void destroy()
	{
		
	}

	/**
	 * The source setters only store values, which take effect at the next init.
	 */
	public void setAiaSource(AIASource aiaSource) 
	{
		this.aiaSource = aiaSource;
	}
	
	public void setCrlSource(CRLSource crlSource)
	{
		this.crlSource = crlSource;
	}
	
	public void setOcspSource(OCSPSource ocspSource)
	{
		this.ocspSource = ocspSource;
	}
	
	public void setTspSource(TSPSource tspSource) 
	{
		this.tspSource = tspSource;
	}

	public void setCreateDefaultService(boolean createDefaultService) 
	{
		this.createDefaultService = createDefaultService;
	}

	public void setForbidVisualPdfOverlap(boolean forbidVisualPdfOverlap) 
	{
		this.forbidVisualPdfOverlap = forbidVisualPdfOverlap;
	}
	
	public void setUseOCSP(boolean useOCSP)
	{
		this.useOCSP = useOCSP;
	}
	
	public void setUseCRL(boolean useCRL) 
	{
		this.useCRL = useCRL;
	}
	
	/**
	 * Read on each PAdES parameter conversion, so it applies without running init again.
	 */
	public void setAppName(String appName) 
	{
		this.appName = appName;
	}
	
	/**
	 * Read on each signing call and passed to the static methods, so it needs no init.
	 */
	public void setDegradeLTtoT(boolean degradeLTtoT)
	{
		this.degradeLTtoT = degradeLTtoT;
	}

}
