package rs.garvilio.apr.nexu;

import jakarta.xml.bind.JAXB;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.application.Platform;

import lu.nowina.nexu.api.AppConfig;
import lu.nowina.nexu.api.EnvironmentInfo;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.garvilio.apr.nexu.model.FileUserSettings;
import rs.garvilio.apr.nexu.model.xml.CertificateAuthorityTokenDB;
import rs.garvilio.apr.nexu.model.xml.ValidationDatastore;

/**
 * Starts the signing app: reads the configuration, loads the CA database, the truststore and the
 * user's settings, sets up the signature controller, starts JavaFX and serves the portal's page on
 * 127.0.0.1.
 */
public class AprNexuApplication {
	private static final Logger logger = LoggerFactory.getLogger(AprNexuApplication.class);

	/**
	 * The only argument, optional, is the configuration file; without it the one in the jar is
	 * read.
	 */
	public static void main(String[] args) throws Exception {
		Properties config = new Properties();
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
				: AprNexuApplication.class.getResourceAsStream("/config/apr-nexu.properties")) {
			config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		start(config);
	}

	public static LocalSigningService start(Properties config) throws Exception {
		AppConfig appConfig = new AppConfig();
		fill(appConfig, config);

		CertificateAuthorityTokenDB caDatabase = load(config.getProperty("caDatabasePath"), "/config/ca-database.xml",
				CertificateAuthorityTokenDB.class);
		ValidationDatastore trustStore = load(config.getProperty("trustStorePath"), "/config/truststore.xml",
				ValidationDatastore.class);
		String userSettingsPath = config.getProperty("userSettingsPath");
		Path userSettingsFile = StringUtils.isBlank(userSettingsPath)
				? Paths.get(System.getProperty("user.home"), ".apr-nexu", "user-settings.xml")
				: Paths.get(userSettingsPath.trim());

		SignatureControllerImpl controller = new SignatureControllerImpl(appConfig, FileUserSettings.load(userSettingsFile));
		controller.setupDataLoaders();
		controller.initTokenConnections(caDatabase, EnvironmentInfo.buildFromSystemProperties());
		controller.initValidationContext(trustStore);

		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
			logger.debug("JavaFX toolkit already started");
		}
		// The toolkit stays up when a wizard window closes.
		Platform.setImplicitExit(false);

		int port = Integer.parseInt(config.getProperty("localPort", "9795").trim());
		LocalSigningService service = new LocalSigningService(controller, appConfig.getAprApplicationVersion(), port);
		logger.info("APR NexU {} listening on http://127.0.0.1:{}/ (CA database {}, truststore {})",
				appConfig.getAprApplicationVersion(), service.getPort(), controller.getCaDatabaseVersion(),
				controller.getTrustStoreVersion());
		return service;
	}

	/**
	 * Sets each AppConfig property whose name is a key of the configuration; blank values keep the
	 * default.
	 */
	private static void fill(AppConfig appConfig, Properties config) throws Exception {
		for (Method setter : AppConfig.class.getMethods()) {
			if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1) {
				continue;
			}
			String value = config.getProperty(StringUtils.uncapitalize(setter.getName().substring(3)));
			if (StringUtils.isBlank(value)) {
				continue;
			}
			Class<?> type = setter.getParameterTypes()[0];
			value = value.trim();
			setter.invoke(appConfig, type == String.class ? value
					: type == boolean.class ? Boolean.parseBoolean(value) : Integer.valueOf(value));
		}
	}

	/**
	 * The XML file of the path, or the copy in the jar when the path is blank.
	 */
	private static <T> T load(String path, String shipped, Class<T> type) throws Exception {
		if (StringUtils.isBlank(path)) {
			try (InputStream in = AprNexuApplication.class.getResourceAsStream(shipped)) {
				return JAXB.unmarshal(in, type);
			}
		}
		return JAXB.unmarshal(Paths.get(path.trim()).toFile(), type);
	}
}
