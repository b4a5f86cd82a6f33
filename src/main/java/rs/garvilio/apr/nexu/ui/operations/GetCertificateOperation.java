/*
 * Loads the private keys from the token connection that earlier steps stored in the wizard
 * settings, validates each key's certificate and lets the user pick one. Work alternates between
 * the worker thread, which talks to the token and the validator, and the FX thread reached through
 * runFXandWait, where the pane is updated and the user's Back or Continue press is awaited. Load
 * failures are translated into readable messages and leave only Back enabled. On Continue, the
 * selected private key is stored under "selectedKey".
 */
package rs.garvilio.apr.nexu.ui.operations;

import eu.europa.esig.dss.spi.x509.revocation.crl.CRLSource;
import eu.europa.esig.dss.spi.x509.revocation.ocsp.OCSPSource;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.Pane;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.GlobalRBundle;
import rs.garvilio.apr.nexu.model.SerbianCertificationAuthority;
import rs.garvilio.apr.nexu.model.ValidatedKeyEntry;
import rs.garvilio.apr.nexu.model.ValidationContextModel;
import rs.garvilio.apr.nexu.smartcard.TokenTypeDescriptor;
import rs.garvilio.apr.nexu.smartcard.validation.CommonCertificateValidator;
import rs.garvilio.apr.nexu.smartcard.validation.PostaCertificateValidator;
import rs.garvilio.apr.nexu.smartcard.validation.QualifiedCertificateValidator;
import rs.garvilio.apr.nexu.ui.wizard.WizardOperation;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class GetCertificateOperation extends WizardOperation<Void> {
	
	private static final Logger logger = LoggerFactory.getLogger(GetCertificateOperation.class);
	
	private GetCertificatePaneController guiController;
	
	/**
	 * Validation contexts keyed by certification authority; every context is handed to the chosen
	 * validator, whichever authority the token belongs to.
	 */
	private Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap;

    private OCSPSource ocspSource;
    
    private CRLSource crlSource;

    public GetCertificateOperation(Map<SerbianCertificationAuthority, ValidationContextModel> validationContextMap, OCSPSource ocspSource, CRLSource crlSource) {
		
		super();
		
		this.ocspSource = ocspSource;
        this.crlSource = crlSource;
		this.validationContextMap = validationContextMap;
		
		this.setTitle(GlobalRBundle.getBundle().getString("wizard.operation.keyload.title"));
		
	}

	@Override
	public OperationOutcome RunOperation() throws Exception {
		
		runFXandWait(()->{
			
			//We set the gui to working state
			getWorkingProperty().setValue(true);
			guiController.setCertificatePaneVisible(false);
			guiController.setBackEnabled(false);
			guiController.setContinueEnabled(false);
			guiController.resetCertificateList();
			guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.loadingcertificates"));
			
			//Completes the pending wait
			signalEnd(null);
		});
		
		// Both values must have been placed by earlier steps; if either is missing, the step stops
		// with a RuntimeException.
		SignatureTokenConnection tokenConnection = (SignatureTokenConnection)wizzardSettings.get("signatureToken");
		TokenTypeDescriptor tokenType = (TokenTypeDescriptor)wizzardSettings.get("selectedTokenType");
		
		if (tokenType == null) throw new RuntimeException("Error, no token type selected.");
		if (tokenConnection == null) throw new RuntimeException("Error, token connection NULL");
		
		logger.debug("Loading certificates...");
		
		List<DSSPrivateKeyEntry> keys = null;
		
		try {
			keys = tokenConnection.getKeys();
		} catch (Exception e) {
			
			logger.error("Error loading certificates.", e);
			
			String errorMsg = assessErrorCause(e);

			// Only Back is enabled and this lambda does not call signalEnd, so the wait lasts
			// until the user presses Back, which yields PREVOUS.
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setBackEnabled(true);
				guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.erroloading") + errorMsg);
			});
			
			if (operationResult == OperationOutcome.PREVOUS) return OperationOutcome.PREVOUS;
			assert false: "From loading error you can only go backwards, unexpected outcome: " + operationResult;
			
		}
		
		// An empty key list shows an error and, with only Back enabled, waits for the user to go
		// back.
		if (keys == null || keys.isEmpty()) {
			
			runFXandWait(() -> {
				getWorkingProperty().setValue(false);
				guiController.setBackEnabled(true);
				guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.nokeys"));
			});
			
		} else {
			
			runFXandWait(() -> {
				guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.validating"));
				guiController.setCertificatePaneVisible(true);
				guiController.disableCertificateList(true);
				signalEnd(null);
			});
			
			List<ValidatedKeyEntry> preValidatedList = new ArrayList<>();
			
			// Tokens whose type id is POSTA get the Posta validator, and every other authority
			// gets the common one; both are built from the same contexts and revocation sources.
			QualifiedCertificateValidator validator = tokenType.getId() == SerbianCertificationAuthority.POSTA
					? new PostaCertificateValidator(validationContextMap.values(), ocspSource, crlSource)
					: new CommonCertificateValidator(validationContextMap.values(), ocspSource, crlSource);
			
			if(keys!=null) {
				// All entries are listed first so the user sees every certificate before
				// validation starts; each one is then validated and re-added so the list shows its
				// result.
				for (DSSPrivateKeyEntry nextKey : keys) {
					
					ValidatedKeyEntry toValidate = new ValidatedKeyEntry(nextKey);
					preValidatedList.add(toValidate);
					runFXandWait(() -> {guiController.addCertificate(toValidate);signalEnd(null);});
					
				}
			
				for (ValidatedKeyEntry nextKey : preValidatedList) {
					
					validator.validateKey(nextKey);
					runFXandWait(() -> {guiController.reAdd(nextKey);signalEnd(null);});
					
				}
			}
			
			// This last update does not call signalEnd, so the worker waits here until Back or
			// Continue is pressed; Continue is left disabled at this point and the list is
			// re-enabled for selection.
			runFXandWait(() -> {
				
				getWorkingProperty().setValue(true);
				guiController.setBackEnabled(true);
				guiController.setContinueEnabled(false);
				
				if (guiController.hasValidInList()) {
					guiController.setStatusText(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.selectcert"));
				} else {
					guiController.setErrorStatus(GlobalRBundle.getBundle().getString("wizard.operation.keyload.status.novalid"));
				}
				
				guiController.disableCertificateList(false);
				getWorkingProperty().setValue(false);
			
			});
			
			
		}
		
		if (operationResult == OperationOutcome.PREVOUS) {
		
			return OperationOutcome.PREVOUS;
		
		} else if (operationResult == OperationOutcome.NEXT) {
			
			// The key comes from the pane's current selection, not from operationResult, which
			// only says which button was pressed.
			ValidatedKeyEntry selectedKey = guiController.getSelectedKey();
			if (selectedKey == null) throw new RuntimeException("Error, selected key null");
			
			wizzardSettings.put("selectedKey", selectedKey.getPrivateKey());
			
			return OperationOutcome.NEXT;
			
		} else {
			assert false: "Unexpected get cert operation outcome: " + operationResult;
		}
		
		return null;
		
	}

	@Override
	public Pane getGuiPane() {
		
		if (guiPane == null) {
			FXMLLoader loader = new FXMLLoader();
			
			try {
				
				setGuiPane(loader.load(getClass().getResourceAsStream("/fxml/apr/GetCertificatePane.fxml")));
				
				guiController = loader.getController();
				// Back signals PREVOUS and Continue signals NEXT; RunOperation compares
				// operationResult against exactly these two values.
				guiController.getBackButton().setOnAction(event -> signalEnd(OperationOutcome.PREVOUS));
				guiController.getContinueButton().setOnAction(event -> signalEnd(OperationOutcome.NEXT));
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
		}
		
		return guiPane;
		
	}
	
	/**
	 * Builds a message for a key-loading failure from its root cause, or from the exception itself
	 * when it has no cause. For example, a PKCS11Exception whose message contains CKR_PIN gives
	 * the PIN error text followed by the raw message in parentheses. A PKCS11Exception or
	 * ProviderException without a known marker falls through to the generic form, which is the
	 * root cause's toString in parentheses.
	 */
	private String assessErrorCause(Throwable exception) {
		
		Throwable rootExc = ExceptionUtils.getRootCause(exception);
		rootExc = rootExc == null?exception:rootExc;
		
		if (rootExc instanceof PKCS11Exception) {
			if (rootExc.getMessage().contains("CKR_TOKEN_NOT_RECOGNIZED")) {
				return GlobalRBundle.getBundle().getString("exception.keyload.tokennotrecognized");
			} else if (rootExc.getMessage().contains("CKR_PIN")) {
				return GlobalRBundle.getBundle().getString("exception.keyload.pinerror") + " (" + rootExc.getMessage() + ")";
			}
		} else if (rootExc instanceof NoSuchAlgorithmException) {
			return GlobalRBundle.getBundle().getString("exception.keyload.notapkcs11");
		} else if (rootExc instanceof IOException) {
			return GlobalRBundle.getBundle().getString("exception.keyload.invalidlib");
		} else if (rootExc instanceof ProviderException) {
			if (rootExc.getMessage().contains("slotListIndex")) {
				return GlobalRBundle.getBundle().getString("exception.keyload.badslot") + " (" + rootExc.getMessage() + ")";
			}
		}
		return "(" + rootExc.toString() + ")";
	}
	
	
}
