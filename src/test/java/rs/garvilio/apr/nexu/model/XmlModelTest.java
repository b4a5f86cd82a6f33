/*
 * Checks that the JAXB models read the CA database and trust store XML, and that user settings
 * survive a write followed by a read. Each document is unmarshalled from a string, so every
 * assertion pins one element to its getter, including enum ids and nested lists.
 */
package rs.garvilio.apr.nexu.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.xml.bind.JAXB;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import lu.nowina.nexu.api.OS;

import org.junit.jupiter.api.Test;

import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityToken;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.Pkcs11ConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TokenConnectionInfo;
import rs.garvilio.apr.nexu.model.xml.TrustEntity;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;

class XmlModelTest {

	@Test
	void loadsCaDatabase() {
		String xml = "<ca-database><version>2.5</version><ca-list>"
				+ "<ca><id>MUP</id><alias>MUP Srbije</alias><atr-list><atr>3BFF9400</atr></atr-list>"
				+ "<platform-list><platform><family>LINUX</family>"
				+ "<specific-platform-list><platform><name>Linux</name><pkcs11-list>"
				+ "<pkcs11><alias>softhsm</alias><library>/usr/lib/softhsm/libsofthsm2.so</library><slotIndex>1</slotIndex></pkcs11>"
				+ "</pkcs11-list></platform></specific-platform-list></platform></platform-list></ca>"
				+ "<ca><id>POSTA</id><alias>Posta</alias></ca></ca-list></ca-database>";
		CertificateAuthorityTokenDB db = JAXB.unmarshal(new StringReader(xml), CertificateAuthorityTokenDB.class);
		// The version is read as a number, so <version>2.5</version> gives 2.5.
		assertEquals(2.5, db.getVersion());
		CertificateAuthorityToken mup = db.getCertificateAuthorities().get(0);
		// The id text is mapped onto the authority enum.
		assertEquals(SerbianCertificationAuthority.MUP, mup.getId());
		assertEquals(List.of("3BFF9400"), mup.getKnownATRs());
		TokenConnectionInfo linux = mup.getTokenPlatforms().get(0);
		assertEquals(OS.LINUX, linux.getFamily());
		// The connection sits two levels down, in the specific platform nested under the family.
		Pkcs11ConnectionInfo connection = linux.getSpecificPlatformList().get(0).getPkcs11ConnectionList().get(0);
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", connection.getLibrary());
		assertEquals(1, connection.getSlotIndex());
		// An authority without a platform list yields an empty list rather than null, so callers
		// can iterate it directly.
		assertTrue(db.getCertificateAuthorities().get(1).getTokenPlatforms().isEmpty());
	}

	@Test
	void loadsTruststore() {
		String xml = "<truststore><version>3.0</version><trust-list><trust><id>POSTA</id>"
				+ "<policy-list><policy>1.3.6.1.4.1.15672.10.136.1.0</policy></policy-list>"
				+ "<certificate-list><certificate>MIIB</certificate></certificate-list></trust></trust-list></truststore>";
		ValidationDatastore store = JAXB.unmarshal(new StringReader(xml), ValidationDatastore.class);
		assertEquals(3.0, store.getVersion());
		TrustEntity posta = store.getTrustEntityList().get(0);
		assertEquals(SerbianCertificationAuthority.POSTA, posta.getId());
		assertEquals(List.of("1.3.6.1.4.1.15672.10.136.1.0"), posta.getPolicyList());
		// Certificates come back as the exact text given, without being parsed.
		assertEquals(List.of("MIIB"), posta.getX509CertificateList());
	}

	@Test
	void userSettingsWithCustomConnectionRoundTrip() {
		AprUserSettings settings = new AprUserSettings();
		// Adding a connection marks the settings dirty.
		settings.addTokenConnection(SerbianCertificationAuthority.HALCOM, new Pkcs11ConnectionInfo("moj", "/opt/lib.so", 2));
		assertTrue(settings.isDirty());
		StringWriter out = new StringWriter();
		JAXB.marshal(settings, out);
		AprUserSettings loaded = JAXB.unmarshal(new StringReader(out.toString()), AprUserSettings.class);
		// Freshly read settings are clean: the dirty flag is lost in the round trip while the
		// connection survives it.
		assertFalse(loaded.isDirty());
		Pkcs11ConnectionInfo connection = loaded.getCustomConnectionList(SerbianCertificationAuthority.HALCOM).get(0);
		assertEquals("moj", connection.getAlias());
		assertEquals("/opt/lib.so", connection.getLibrary());
		assertEquals(2, connection.getSlotIndex());
	}
}
