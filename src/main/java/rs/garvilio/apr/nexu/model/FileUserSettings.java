package rs.garvilio.apr.nexu.model;

import jakarta.xml.bind.JAXB;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The user's settings kept in a file: save() writes them back, so a connection the user adds is
 * there at the next start.
 */
public class FileUserSettings extends AprUserSettings {
	private final Path file;

	public FileUserSettings(Path file) {
		this.file = file;
	}

	/**
	 * The settings of the file, or empty ones when the file does not exist.
	 */
	public static FileUserSettings load(Path file) {
		FileUserSettings settings = new FileUserSettings(file);
		if (Files.exists(file)) {
			settings.setTokenList(JAXB.unmarshal(file.toFile(), AprUserSettings.class).getTokenList());
		}
		return settings;
	}

	@Override
	public void save() {
		try {
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Written as the base type, which is what the file is read back as.
		AprUserSettings stored = new AprUserSettings();
		stored.setTokenList(getTokenList());
		JAXB.marshal(stored, file.toFile());
	}
}
