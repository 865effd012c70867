package ru.ixdetia.bluetoothwalkietalkie;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.inject.Inject;
import javax.inject.Named;

import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.pluginapi.Sdk;

/**
 * The part of a phone's class loader that finds the app's own native libraries (target/lib), each
 * sandbox loading its own copy, since the JVM lets one class loader alone load a library file.
 */
public class PhoneClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
	private final Path mLibraries;

	@Inject
	public PhoneClassLoader(InstrumentationConfiguration configuration, @Named("runtimeSdk") Sdk runtimeSdk, ClassInstrumentor classInstrumentor) throws IOException {
		super(configuration, runtimeSdk, classInstrumentor);
		mLibraries = Files.createTempDirectory("walkie-lib");
		mLibraries.toFile().deleteOnExit();
	}

	@Override
	protected String findLibrary(String name) {
		final Path built = Paths.get("target", "lib", System.mapLibraryName(name));
		if (!Files.exists(built)) {
			return null;
		}
		final Path copy = mLibraries.resolve(built.getFileName());
		try {
			Files.copy(built, copy, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		copy.toFile().deleteOnExit();
		return copy.toString();
	}
}
