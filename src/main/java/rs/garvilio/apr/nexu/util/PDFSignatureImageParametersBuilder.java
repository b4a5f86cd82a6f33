/*
 * Builds the visible-signature appearance for PAdES signing: where the signature box sits on the
 * page and the text written in it, plus a rendered preview image for the user interface. Callers
 * set optional inputs through chained setters, then call build(). build() fills any missing input
 * from the certificate through CertificateUtils, from the AppConfig offsets and from the current
 * time. getSignaturePreviewImage() copies part of the result of build() into local DSS parameters
 * and has PAdESService render the field over the document. build() writes the name and issuer it
 * works out back into the builder's fields, so later calls reuse them.
 */
package rs.garvilio.apr.nexu.util;

import eu.europa.esig.dss.enumerations.SignerTextHorizontalAlignment;
import eu.europa.esig.dss.enumerations.SignerTextPosition;
import eu.europa.esig.dss.enumerations.SignerTextVerticalAlignment;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentHorizontal;
import eu.europa.esig.dss.enumerations.VisualSignatureAlignmentVertical;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.DSSFont;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.SignatureFieldParameters;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureFieldParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureImageParameters;
import eu.europa.esig.dss.ws.signature.dto.parameters.RemoteSignatureImageTextParameters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import lu.nowina.nexu.api.AppConfig;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.api.AprVisibleSignParameters;
import rs.garvilio.apr.nexu.model.CertificateInfo;
import rs.garvilio.apr.nexu.model.PDFImageSimplePosition;

public class PDFSignatureImageParametersBuilder {

	/**
	 * Both label arrays are indexed by textLangIndex, which therefore must be 0, 1 or 2: Serbian
	 * Cyrillic, Serbian Latin or English.
	 */
	public static String[] PDFSignatureImageHeadingList = new String[] {"Дигитално потписано","Digitalno potpisano","Digitally signed"};
	public static String[] PDFSignatureImageIssuerLblList = new String[] {"издавалац сертификата:","izdavalac sertifikata:","certificate issued by:"};
	private static final Logger logger = LoggerFactory.getLogger(PDFSignatureImageParametersBuilder.class);
	
	private PDFImageSimplePosition.SimpleImagePosition imagePosition = PDFImageSimplePosition.SimpleImagePosition.TOP_RIGHT;
	private DSSDocument document = null;
	private String imeIPrezime = null;
	private String izdavacKartice = null;
	private CertificateToken token = null;
	private AppConfig appConfig = null;
	private AprVisibleSignParameters visibleParams = null; 
	private int textLangIndex = 0;
	private Date signingDate = null;
	
	public PDFSignatureImageParametersBuilder() {
	}
	
	public RemoteSignatureImageParameters build() throws IOException {
		RemoteSignatureImageParameters imageParameters = new RemoteSignatureImageParameters();
		RemoteSignatureFieldParameters fieldParams = new RemoteSignatureFieldParameters();
		
		// The signature box is 50 units high; its width is passed on as 0.
		fieldParams.setHeight(50.0F);
		fieldParams.setWidth(0.0F);

		// AppConfig gives the base origin and visibleParams override each axis separately. For
		// example, config (10, 20) with only yOffset 5 set gives origin (10, 5).
		if (appConfig!=null) {
			fieldParams.setOriginX((float)appConfig.getSignatureImageXOffset());			
			fieldParams.setOriginY((float)appConfig.getSignatureImageYOffset());
		}

		if (visibleParams!=null) {
			if (visibleParams.getxOffset()!=null) {
				fieldParams.setOriginX(visibleParams.getxOffset());
			}
			if (visibleParams.getyOffset()!=null) {
				fieldParams.setOriginY(visibleParams.getyOffset());
			}
		}
		
		// Top positions set no page number.
		if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.TOP_RIGHT) {
			imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.RIGHT);
			imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.TOP);
		}else if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.TOP_LEFT) {
			imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.LEFT);
			imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.TOP);
		}else {
			// bottom positions go on the last page
			if (document!=null) {
				// Both the stream and the PDDocument are closed by try-with-resources. Any
				// failure, such as a document that is not a PDF, is rethrown unchecked.
				try (InputStream stream = document.openStream(); PDDocument doc = PDDocument.load(stream)) {
					int count = doc.getNumberOfPages();
					fieldParams.setPage(count);
				}catch(Exception ex) {
					throw new RuntimeException("Greska kod odredjivanja poslednje stranice: " + ex.getMessage(),ex);
				}
			}
			
			// A value that matches none of the four positions gets no alignment.
			if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.BOTTOM_RIGHT) {
				imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.RIGHT);
				imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.BOTTOM);
			}else if (imagePosition == PDFImageSimplePosition.SimpleImagePosition.BOTTOM_LEFT) {
				imageParameters.setAlignmentHorizontal(VisualSignatureAlignmentHorizontal.LEFT);
				imageParameters.setAlignmentVertical(VisualSignatureAlignmentVertical.BOTTOM);
			}
		}
		imageParameters.setFieldParameters(fieldParams);

		// The text is, line by line: heading, signer name, issuer label, issuer and signing time.
		StringBuilder sb = new StringBuilder(PDFSignatureImageHeadingList[textLangIndex] + " \n");
		CertificateInfo cInfo = null;
		
		if (token != null) {
			cInfo = CertificateUtils.ExtractCertificateInfo(token);
		}
		
		// An explicitly set name wins. Otherwise the pseudonym is used; failing that, the
		// shortened CN when both given name and surname are missing; failing that, "Surname
		// GivenName" with "-" for a missing part, so a certificate with only surname X gives "X
		// -".
		if (imeIPrezime == null) {
			if (cInfo != null) {
				if (cInfo.getPseudonym() != null) {
					imeIPrezime = cInfo.getPseudonym();
				} else if ((cInfo.getGivenName() == null) && (cInfo.getSurname() == null)) {
					imeIPrezime = cInfo.getCN();
				} else {
					imeIPrezime = (cInfo.getSurname()!=null?cInfo.getSurname():"-") + " " + (cInfo.getGivenName()!=null?cInfo.getGivenName():"-");
				}
			}
			// Also reached when the certificate only has a CN of fewer than three words, because
			// that CN was shortened to null.
			if (imeIPrezime==null) {
				throw new RuntimeException("Greska kod generisanja slike potpisa, ne mozemo odrediti ime potpisnika!");
			}
		}
		
		sb.append(imeIPrezime).append('\n');
		sb.append(PDFSignatureImageIssuerLblList[textLangIndex]).append(" \n");
				
		if (izdavacKartice == null) {
			if (cInfo != null && cInfo.getIssuer() != null) {
				izdavacKartice = cInfo.getIssuer();
			} else {
				// Without an explicit issuer or one from the certificate, " - " is shown.
				izdavacKartice = " - ";
			}
		}
		
		sb.append(izdavacKartice).append('\n');
		// Uses the set signing date or the current time, formatted as day.month.year. and then
		// 24-hour time in the default time zone.
		sb.append(formatDateTime(signingDate!=null?signingDate:new Date()));
		
		RemoteSignatureImageTextParameters textParameters = new RemoteSignatureImageTextParameters();
		textParameters.setText(sb.toString());
		// Font size 8, with the text to the right of the signature area, left-aligned and centred
		// vertically.
		textParameters.setSize(8);
		textParameters.setSignerTextPosition(SignerTextPosition.RIGHT);
		textParameters.setSignerTextHorizontalAlignment(SignerTextHorizontalAlignment.LEFT);
		textParameters.setSignerTextVerticalAlignment(SignerTextVerticalAlignment.MIDDLE);
			
		imageParameters.setTextParameters(textParameters);				
		
		return imageParameters;
	}
	
	/**
	 * Never throws: any failure, including a null document or an error in build(), gives a 136 by
	 * 50 white image with a red border. Only size, text, font size and text alignment are copied
	 * from build(), so origin, page and box alignment do not affect the preview.
	 */
	public Image getSignaturePreviewImage() {
		try {
			RemoteSignatureImageParameters remote = build();
			
			SignatureImageParameters localParams = new SignatureImageParameters();
			
			SignatureFieldParameters fieldParams = new SignatureFieldParameters();
			fieldParams.setWidth(remote.getFieldParameters().getWidth());
			fieldParams.setHeight(remote.getFieldParameters().getHeight());
			
			localParams.setFieldParameters(fieldParams);

			
			SignatureImageTextParameters textParams = new SignatureImageTextParameters();
			textParams.setText(remote.getTextParameters().getText());
			textParams.setTextColor(Color.BLACK);
			
			// The default font of the new text parameters is resized in place and set back.
			DSSFont defaultFont = textParams.getFont();
			defaultFont.setSize(remote.getTextParameters().getSize());
			textParams.setFont(defaultFont);
			
			textParams.setSignerTextHorizontalAlignment(remote.getTextParameters().getSignerTextHorizontalAlignment());
			textParams.setSignerTextVerticalAlignment(remote.getTextParameters().getSignerTextVerticalAlignment());
			textParams.setSignerTextPosition(remote.getTextParameters().getSignerTextPosition());
			localParams.setTextParameters(textParams);
			
			PAdESSignatureParameters padesParams = new PAdESSignatureParameters();
			padesParams.setImageParameters(localParams);
			
			// Render the signature field preview with the PAdES service
			PAdESService service = new PAdESService(new CommonCertificateVerifier());
			DSSDocument previewDoc = service.previewSignatureField(document, padesParams);
			return new Image(previewDoc.openStream());
		}catch(Exception e) {
			logger.error("Error while creating signature preview image",e);
			
			// fallback to a white image with a red border

			BufferedImage fallbackImg = new BufferedImage(136, 50, BufferedImage.TYPE_INT_ARGB);		    
		    Graphics2D g = fallbackImg.createGraphics();		    
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, 136, 50);
		    g.setColor(Color.RED);
		    // One is taken from each dimension so the right and bottom edges of the border fall
		    // inside the image.
		    g.drawRect(0, 0, 136-1, 50-1);
		    g.dispose();
		    
		    return SwingFXUtils.toFXImage(fallbackImg, null);
		}
	}
	
	private String formatDateTime(Date date) {
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");		
		return sdfDate.format(date);
	}

	/**
	 * Each setter stores its value and returns this for chaining; anything left unset keeps the
	 * default shown in the fields.
	 */
	public PDFSignatureImageParametersBuilder setImagePosition(PDFImageSimplePosition.SimpleImagePosition imagePosition) {
		this.imagePosition = imagePosition;
		return this;
	}

	public PDFSignatureImageParametersBuilder setDocument(DSSDocument document) {
		this.document = document;
		return this;
	}

	/**
	 * A name set here skips the certificate lookup in build().
	 */
	public PDFSignatureImageParametersBuilder setImeIPrezime(String imeIPrezime) {
		this.imeIPrezime = imeIPrezime;
		return this;
	}

	public PDFSignatureImageParametersBuilder setIzdavacKartice(String izdavacKartice) {
		this.izdavacKartice = izdavacKartice;
		return this;
	}

	public PDFSignatureImageParametersBuilder setToken(CertificateToken token) {
		this.token = token;
		return this;
	}

	public PDFSignatureImageParametersBuilder setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
		return this;
	}

	public PDFSignatureImageParametersBuilder setVisibleParams(AprVisibleSignParameters visibleParams) {
		this.visibleParams = visibleParams;
		return this;
	}
	
	public PDFSignatureImageParametersBuilder setTextLangIndex(int textLangIndex) {
		this.textLangIndex = textLangIndex;
		return this;
	}

	public PDFSignatureImageParametersBuilder setSigningDate(Date signingDate) {
		this.signingDate = signingDate;
		return this;
	}
}
