/*
 * Shows how AbstractPath behaves through a small subclass and file system. main turns each
 * argument, or two fixed strings, into a path and prints its parts. It also prints the prefix and
 * suffix checks, resolving, and relativizing against /a/x. ExamplePath only names its file system.
 * ExampleFileSystem is a single instance that splits on "/" and builds ExamplePaths. It throws
 * UnsupportedOperationException for provider, close, file stores, path matchers, user lookup and
 * watch services.
 */
package com.obmevan.path_example;

import com.obmevan.plugins.publish.vimeo_plugin.publisher.vos.fs.AbstractPath;
import com.google.common.collect.Lists;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.List;
import java.util.Set;

/**
 * The caller's part for AbstractPath: a subclass and the least file system that it needs, and
 * what the paths given on the command line (or "/a//b/c/" and "d/e") answer.
 */
public class PathExample {

	public static void main(String[] args) {
		// The two defaults show an absolute path with a doubled and a trailing slash, and a
		// relative path.
		List<String> strings = args.length > 0 ? List.of(args) : List.of("/a//b/c/", "d/e");
		// Absolute, so each absolute input can be relativized against it.
		Path other = ExampleFileSystem.INSTANCE.getPath("/a/x");
		for (String string : strings) {
			Path path = ExampleFileSystem.INSTANCE.getPath(string);
			System.out.println(path + ": root " + path.getRoot() + ", names " + Lists.newArrayList(path.iterator())
				+ ", parent " + path.getParent() + ", file name " + path.getFileName());
			// A path with one name is skipped here: "a" has a null parent, and subpath(1, 1) is
			// rejected because begin equals end.
			if (path.getNameCount() > 1) {
				System.out.println("  subpath(1, " + path.getNameCount() + ") " + path.subpath(1, path.getNameCount())
					+ ", starts with " + path.getParent() + ": " + path.startsWith(path.getParent().toString())
					+ ", ends with " + path.getFileName() + ": " + path.endsWith(path.getFileName()));
			}
			System.out.println("  resolve(\"f\") " + path.resolve("f") + ", resolve(\"/g\") " + path.resolve("/g")
				+ ", resolveSibling(\"h\") " + path.resolveSibling("h") + ", relativize(" + other + ") "
				+ (path.isAbsolute() ? path.relativize(other) : "-") + ", toFile " + path.toFile().getPath());
		}
	}

	/** A path of the example file system. */
	public static class ExamplePath extends AbstractPath {

		public ExamplePath(List<String> nameParts) {
			super(nameParts);
		}

		@Override
		public FileSystem getFileSystem() {
			// Every ExamplePath returns the one shared instance, so paths made here compare as the
			// same file system.
			return ExampleFileSystem.INSTANCE;
		}
	}

	/** Separates names with "/" and makes ExamplePaths; refuses all else. */
	public static class ExampleFileSystem extends FileSystem {
		public static final ExampleFileSystem INSTANCE = new ExampleFileSystem();

		@Override
		public String getSeparator() {
			return "/";
		}

		@Override
		public Path getPath(String first, String... more) {
			// Lists.asList puts first ahead of more, and AbstractPath gets these raw strings to
			// split into names.
			return new ExamplePath(Lists.asList(first, more));
		}

		@Override
		public FileSystemProvider provider() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public boolean isReadOnly() {
			return true;
		}

		@Override
		public Iterable<Path> getRootDirectories() {
			// The only root is "/".
			return List.of(this.getPath("/"));
		}

		@Override
		public Iterable<FileStore> getFileStores() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Set<String> supportedFileAttributeViews() {
			return Set.of();
		}

		@Override
		public PathMatcher getPathMatcher(String syntaxAndPattern) {
			throw new UnsupportedOperationException();
		}

		@Override
		public UserPrincipalLookupService getUserPrincipalLookupService() {
			throw new UnsupportedOperationException();
		}

		@Override
		public WatchService newWatchService() {
			throw new UnsupportedOperationException();
		}
	}
}
