/*
 * Copies StandInServer's catalogue into a given directory, lets a test change files there through
 * chained write calls, then serves that copy.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** A copy of stubs/catalogue that a test may change, served by its own StandInServer. */
public final class TestCatalogue {

	public final File dir;

	public TestCatalogue(File dir) throws IOException {
		this.dir = dir;
		Path from = StandInServer.CATALOGUE.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// Files.walk gives each directory before its contents, so folders exist before files
			// land in them; without REPLACE_EXISTING, a file already in dir makes the copy throw.
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
	}

	public TestCatalogue write(String name, String text) throws IOException {
		return write(name, text.getBytes(StandardCharsets.UTF_8));
	}

	public TestCatalogue write(String name, byte[] bytes) throws IOException {
		File file = new File(dir, name);
		// Creates missing parent folders, so nested names work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return this;
	}

	public StandInServer serve() throws IOException {
		return StandInServer.start(dir);
	}
}
