/*
 * Connects the DSS signing library to the Nexu wizard: it builds the online CRL and OCSP
 * revocation sources, with proxy and timeouts taken from AppConfig. It turns the CA token database
 * into one token descriptor per CA for the current OS, and parses each trust entity's certificates
 * into a validation context keyed by CA. signDocumentWizard then chains the operations, from
 * version check through file save, and reads the results back from the wizard's shared settings
 * map by string key. setupDataLoaders must run before the first getDocSigningService call, because
 * the cached signing service keeps the revocation sources that existed when it was created.
 */
package rs.garvilio.apr.nexu;

import com.beltefen.libs.dss.signing.models.TimestampDataLoaderAuthenticationConfigurer;
import com.beltefen.libs.dss.signing.services.AuxilliaryDocumentSigningService;
import com.beltefen.libs.dss.signing.services.AuxilliaryDocumentSigningServiceImpl;
import com.beltefen.libs.dss.signing.utils.TSPSourceUtils;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.service.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.service.http.proxy.ProxyConfig;
import eu.europa.esig.dss.service.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.spi.client.http.Protocol;
import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.EnvironmentInfo;
import lu.nowina.nexu.api.OS;
import lu.nowina.nexu.api.flow.AprOperationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.AprSignatureRequest;
import rs.garvilio.apr.nexu.api.AprSignatureResponse;
import rs.garvilio.apr.nexu.api.KDPException;
import rs.garvilio.apr.nexu.api.RestOperationResponse;
import rs.garvilio.apr.nexu.api.SignatureController;
import rs.garvilio.apr.nexu.model.AprUserSettings;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityToken;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TokenConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TrustEntity;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.ui.operations.CheckVersionOperation;
import rs.garvilio.apr.nexu.ui.operations.DetectCardOperation;
import rs.garvilio.apr.nexu.ui.operations.FileSaveOperation;
import rs.garvilio.apr.nexu.ui.operations.GetCertificateOperation;
import rs.garvilio.apr.nexu.ui.operations.GetFileOperation;
import rs.garvilio.apr.nexu.ui.operations.SignDocumentOperation;
import rs.garvilio.apr.nexu.ui.operations.TokenTypeSelectOperation;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperationFlow;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperationFlow.WizardOutcome;
import rs.garvilio.apr.nexu.util.UrlFixDataLoader;

/**
 * KDP fasada za pravljenje potpisa i povezivanje DSS biblioteke Nextu modulima
 *
 */
public class SignatureControllerImpl implements SignatureController {
	private static final Logger logger = LoggerFactory.getLogger(SignatureControllerImpl.class);
	
	/**
	 * Null until initTokenConnections or the setter assigns it.
	 */
	private Double caDatabaseVersion;
	/**
	 * Only appended to and never cleared, so calling initTokenConnections twice adds a second
	 * descriptor for each CA.
	 */
	private List<TokenTypeDescriptor> tokenTypeList;
	private Double trustStoreVersion;
	/**
	 * Filled by initValidationContext and handed to GetCertificateOperation for each wizard.
	 */
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;
	/**
	 * This source and crlSource stay null until setupDataLoaders runs, and each call to it
	 * replaces both.
	 */
	private OCSPSource ocspSource;
	private CRLSource crlSource;
	/**
	 * Created lazily on the first getDocSigningService call and reused afterwards.
	 */
	private AuxilliaryDocumentSigningService docSigningService;
	/**
	 * Set by initTokenConnections and true only when the detected OS is Windows; passed to
	 * TokenTypeSelectOperation.
	 */
	boolean mscapiAvailable = false;
	private AprUserSettings userSettingsDB;
	private AppConfig appConfig;
	
	/**
	 * Both collections start empty; the versions, revocation sources and the flag are left unset
	 * until the init methods run.
	 */
	public SignatureControllerImpl(AppConfig appConfig,
			AprUserSettings userSettings){
		super();
		this.tokenTypeList = new ArrayList<TokenTypeDescriptor>();
		this.validationContextMap = new HashMap<SerbianCertificationAuthority, ValidationContextModel>();
		this.userSettingsDB=userSettings;
		this.appConfig=appConfig;
	}
	
	@Override
	public void setupDataLoaders() {
		
		logger.debug("Building online revocation data sources...");
		
		//Online podaci
		UrlFixDataLoader webDataLoader = new UrlFixDataLoader();
		OCSPDataLoader webOCSPLoader = new OCSPDataLoader();
		
		//Povezivanje podataka sa web konekcijama
		if(appConfig != null){
			
			ProxyConfig proxyConfig = new AppConfigProxyConfigAdapter(appConfig);
			webDataLoader.setProxyConfig(proxyConfig);
			webOCSPLoader.setProxyConfig(proxyConfig);
			webDataLoader.setTimeoutConnection(appConfig.getWcConnectionTimeout());
			webDataLoader.setTimeoutSocket(appConfig.getWcConnectionTimeout());
		}
		
		// If the signing service is already cached, it keeps the sources it was given earlier
		// rather than these new ones.
		crlSource = new OnlineCRLSource(webDataLoader);
		((OnlineCRLSource)crlSource).setPreferredProtocol(Protocol.HTTP);
		
		ocspSource = new OnlineOCSPSource();
		((OnlineOCSPSource)ocspSource).setDataLoader(webOCSPLoader);
		
		logger.debug("^ Build Finished....");
	}
	
	/**
	 * Inicicijalizuje svako okruzenje za smart kartice
	 * @param caDatabase
	 * @param platform
	 */
	public void initTokenConnections(CertificateAuthorityTokenDB caDatabase,
			EnvironmentInfo platform){
		
		logger.debug("Constructing token connections for detected platform."); 

		caDatabaseVersion = caDatabase.getVersion();
		// Any OS other than Windows leaves the flag false.
		mscapiAvailable   = platform.getOs() == OS.WINDOWS;
		
		//Zatim mapiraj u object ralacioni model i ubaci u tokeninfo koji je prodaten za OS
		for(CertificateAuthorityToken  caToken : caDatabase.getCertificateAuthorities()){
			
			TokenTypeDescriptor newToken = new TokenTypeDescriptor(caToken.getId(), caToken.getAlias());
			// The empty list is the default that holds when the OS is unknown, unsupported, or its
			// entry lists no PKCS#11 connections.
			List <Pkcs11ConnectionInfo> tokenConnections = new ArrayList<Pkcs11ConnectionInfo>();
			
			newToken.setKnownATRs(caToken.getKnownATRs());
			newToken.setPkcs11TokenConnections(tokenConnections);
			
			if (platform.getOs() != OS.NOT_RECOGNIZED) { 
			
				TokenConnectionInfo tokenConnection = null;
				// Only the first entry whose family equals the detected OS is used; later entries
				// for the same family are ignored.
				for(TokenConnectionInfo nextTokenInfo : caToken.getTokenPlatforms()){
					if(nextTokenInfo.getFamily() == platform.getOs()){
						tokenConnection = nextTokenInfo;
						break;
					}
				}
				
				//Provera da li uopste postoje konekcije za ovo okruzenje
				if(tokenConnection != null){
				
					TokenConnectionInfo specificToken = null;
					// The list of specific platforms is optional; a name matches the OS name
					// regardless of case, so an entry named "windows 10" matches "Windows 10".
					if(tokenConnection.getSpecificPlatformList() != null)
					for(TokenConnectionInfo nextSpecificToken : tokenConnection.getSpecificPlatformList()){
						if(nextSpecificToken.getName().equalsIgnoreCase(platform.getOsName())){
							logger.trace("Reading [{}] settings for OS '{}'", newToken.getId(),platform.getOsName());
							specificToken=nextSpecificToken;
							break;
						}
					}
					
					//Ako nije pronadjen speciffican config, uzimamo u obzir defaultni
					if(specificToken == null){
						logger.trace("No speciffic OS settings found for [{}] reading platform settings '{}'", newToken.getId(),platform.getOs());
						specificToken = tokenConnection;
					}
					
					//Povezivanje pkcs11 tokena
					if(specificToken.getPkcs11ConnectionList() != null){
						newToken.setPkcs11TokenConnections(specificToken.getPkcs11ConnectionList());
					}
	
				}//Prisitup connection info
				else{ 
					logger.debug("Unsupported platform for tokens of ca [{}]", newToken.getId());
				}
			}else{
				logger.debug("Platform not known, adding empty token connection");
			}
			
			// The guard skips building the pretty string when debug logging is off.
			if(logger.isDebugEnabled()){
				logger.debug("Adding New Token Connection: \n{}",newToken.toPrettyString());
			}
			
			tokenTypeList.add(newToken);
		}//Ca tokens
	}

	/**
	 * Inicijalizacija i parsiranje sertifikata u cache
	 * @param validationDatastore
	 */
	public void initValidationContext(ValidationDatastore validationDatastore){
				
		trustStoreVersion = validationDatastore.getVersion();
		logger.info("Truststore verzija: "+trustStoreVersion);
		for(TrustEntity nextEntity : validationDatastore.getTrustEntityList()){
			// A missing policy list becomes an empty list, so the context never holds null
			// policies.
			List<String> nextPolicyList;
			if(nextEntity.getPolicyList()!=null)
				nextPolicyList = nextEntity.getPolicyList();
			else
				nextPolicyList = new ArrayList<String>();
			
			List<CertificateToken> nextValidatonPool = new ArrayList<CertificateToken>();
			
			if(nextEntity.getX509CertificateList()!=null){
				
				// The counter moves on for failed entries too, so the logged number is the
				// certificate's position in the list; for example, a bad third entry is logged as
				// no. 2.
				int i=0;
				for(String nextX509 : nextEntity.getX509CertificateList()){	
					
					// A certificate that fails to parse is logged and skipped; the entity is still
					// registered with the certificates that did load.
					try{
					CertificateToken ca= DSSUtils.loadCertificateFromBase64EncodedString(nextX509);
					if(ca!=null){
						nextValidatonPool.add(ca);
					}else{
						logger.error("Error couldn't parse trusted certificate no. {} for CA [{}]", i, nextEntity.getId());
					}		
					}catch(Exception e){
						logger.error("Error while parsing trusted certificate no. {} for CA [{}]", i, nextEntity.getId(),e);
					}	
					i++;
				}
			}
				
			Map <String, Object>exData = new HashMap<String, Object>();
					
			ValidationContextModel newContext = new ValidationContextModel(nextPolicyList,nextValidatonPool, exData);
			// Keyed by entity id, so a later entity with the same id replaces the earlier context.
			validationContextMap.put(nextEntity.getId(), newContext);
					
		}//validation entity
	}
		
	/**
	 * Synchronized, so one controller runs only one signing wizard at a time.
	 */
	@Override
	public synchronized AprSignatureResponse signDocumentWizard(AprSignatureRequest signatureRequest) throws Exception{
		
		WizardOperationFlow<?> signatureWizard = buildDocumentSignatureWizard(signatureRequest);		
		
		WizardOutcome outcome = null;
        try {
        	// If runWizard throws, outcome stays null; the finally block still closes the token,
        	// and the exception then propagates.
        	outcome = signatureWizard.runWizard();
       
        }finally{
        	
        	//Na svaki nacin zatvori kanal
        	if(outcome == null)
        		outcome = WizardOutcome.EXCEPTION;
        	
        	// The token is put into the settings by one of the wizard's operations; closing it
        	// here releases the card even when signing fails or is cancelled.
        	SignatureTokenConnection token = (SignatureTokenConnection)signatureWizard.getSettings().get("signatureToken");
        	if(token!=null)
        		token.close();
        }
       
        // On success, the signed document and the upload response are read from the settings map;
        // either may be null if no operation stored it.
        if(outcome == WizardOutcome.SUCCESS){
        	AprSignatureResponse wizardResponse = new AprSignatureResponse();
        	wizardResponse.setSignedDocument((DSSDocument)signatureWizard.getSettings().get("signedDocument"));      	
        	wizardResponse.setUploadResponse( 
        			(RestOperationResponse)signatureWizard.getSettings().get("uploadResponse"));
        	return wizardResponse;
        }else if ( outcome == WizardOutcome.EXCEPTION){
        	// An exception stored by an operation is rethrown as it is; without one, a generic
        	// KDPException is thrown.
        	Object exc = signatureWizard.getSettings().get("exception");
        	
        	if(exc!=null){
        		throw (Exception)exc;
        	}
        	throw new KDPException(AprOperationStatus.SIGNATURE_WIZARD_EXCEPTION,"Nepoznata greska");
        } else if(outcome == WizardOutcome.CANCEL) {
			// Cancellation is reported to the caller as a null response.
			return null;
		} else {
			// With assertions disabled, any other outcome falls through to the null return below.
			assert(false);
		}        
        return null;
	}
	
	
	private WizardOperationFlow<?> buildDocumentSignatureWizard(AprSignatureRequest signatureRequest){
		
		// Operations are added in sequence and share the settings map, which is seeded here with
		// the request and the default digest algorithm.
		WizardOperationFlow<Void> signatureWizard = new WizardOperationFlow<Void>();
		signatureWizard.setTitle(GlobalRBundle.getBundle().getString("wizard.signature.title"));
		//Prinudno podesavanje
		signatureWizard.getSettings().put("signatureRequest",signatureRequest);
		
		// DigestAlgorithm.forName falls back to SHA256 when the configured name is not recognised.
		signatureWizard.getSettings().put("defaultSignatureAlgo",
				DigestAlgorithm.forName(appConfig.getDefaultSignatureAlgorithm(), 
						DigestAlgorithm.SHA256));	
		
						
		// The version check builds its own proxy adapter from the same AppConfig.
		signatureWizard.addOperation(
		new CheckVersionOperation(
				new AppConfigProxyConfigAdapter(appConfig),appConfig));
		
			signatureWizard.addOperation(new DetectCardOperation());
		
		
		signatureWizard.addOperation(new GetFileOperation(appConfig));
		
		// The token descriptors and the Windows flag come from initTokenConnections, so it must
		// run before a wizard is built.
		signatureWizard.addOperation(new TokenTypeSelectOperation(tokenTypeList, userSettingsDB,mscapiAvailable));
		
		signatureWizard.addOperation(new GetCertificateOperation(validationContextMap,ocspSource,crlSource));
		
		// The flag is true for any origin other than a local file; getDocumentOrigin must not be
		// null, because equals is called on it.
		signatureWizard.addOperation(
				new SignDocumentOperation(getDocSigningService(),!signatureRequest.getDocumentOrigin().equals(AprSignatureRequest.FILE_ORIGIN_LOCAL_FILE),appConfig));

		signatureWizard.addOperation(new FileSaveOperation(appConfig));
		
		return signatureWizard;
	}
	
	/**
	 * Builds the service once, using the revocation sources and configuration present at that
	 * moment; later changes to either are not applied to the cached service.
	 */
	public AuxilliaryDocumentSigningService getDocSigningService() {
		if(docSigningService == null){
			logger.debug("Creating signature service...");
			AuxilliaryDocumentSigningServiceImpl signingService = new AuxilliaryDocumentSigningServiceImpl();
			signingService.setCreateDefaultService(true);
			signingService.setUseOCSP(appConfig.isSignLtUseOcsp());
			signingService.setUseCRL(appConfig.isSignLtUseCrl());
			signingService.setOcspSource(ocspSource);
			signingService.setCrlSource(crlSource);
			signingService.setAppName("NexU APR " + appConfig.getAprApplicationVersion());
			signingService.setDegradeLTtoT(appConfig.isDegradeLt());
			// Two custom headers are sent to the timestamp source: the application version and the
			// library's hash placeholder constant.
			Map<String,Object> customHeaders = new HashMap<String, Object>(2);
			customHeaders.put("NexUAPR", appConfig.getAprApplicationVersion());
			customHeaders.put("hash", TSPSourceUtils.TIMESTAMP_HASH_PLACEHOLDER);
			
			// A failure to build the timestamp source is only logged, and the service is still
			// initialised and cached without one.
			try {

				signingService.setTspSource(
						TSPSourceUtils.fromParameters(
								appConfig.getTimestampUrl(),							
								TimestampDataLoaderAuthenticationConfigurer.
									getAutoresolvedConfigurer(
									appConfig.getTimestampUrl(),
									appConfig.getTimestampUsername(),
									appConfig.getTimestampPassword(),
									null, //TODO mscapi sertifikati
									appConfig.getTimestampSslCertPassword(),
									appConfig.getTimestampSslCertKeystoreType()),
							new AppConfigProxyConfigAdapter(appConfig),
							20000,
							20000,
							customHeaders
								)
						);
			} catch (Exception e) {
				logger.warn("Error when creating TSPSource: "+e);
			}
			// init runs after every setter, so it sees the complete configuration.
			signingService.init();
			logger.debug("... signature service created.");
			docSigningService=signingService;
		}
		return docSigningService;
	}

	@Override
	public Double getCaDatabaseVersion() {
		return caDatabaseVersion;
	}

	/**
	 * Overrides the version read from the CA database.
	 */
	public void setCaDatabaseVersion(Double caDatabaseVersion) {
		this.caDatabaseVersion = caDatabaseVersion;
	}

	@Override
	public Double getTrustStoreVersion() {
		return trustStoreVersion;
	}
	
	/**
	 * Returns the field itself, so changes made by a caller reach the contexts passed to later
	 * wizards.
	 */
	public Map<SerbianCertificationAuthority, ValidationContextModel> getValidationContextMap() {
		return validationContextMap;
	}
	
	
	
}
