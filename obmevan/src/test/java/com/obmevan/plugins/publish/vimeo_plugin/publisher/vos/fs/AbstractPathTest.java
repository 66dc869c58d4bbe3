/*
 * Tests AbstractPath through PathExample's file system. It covers parsing, parents, subpath
 * bounds, prefix and suffix checks, resolving, relativizing, ordering, equality, and the
 * operations that throw. path() builds an ExamplePath from one string, names() lists its name
 * elements as strings, and assertUnsupported expects UnsupportedOperationException. Some checks
 * use Paths.get, a path of the default file system, to show where the two kinds of path match and
 * where they don't.
 */
package com.obmevan.plugins.publish.vimeo_plugin.publisher.vos.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.path_example.PathExample.ExampleFileSystem;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** AbstractPath through the example's subclass and file system. */
public class AbstractPathTest {

	private static Path path(String string) {
		return ExampleFileSystem.INSTANCE.getPath(string);
	}

	private static List<String> names(Path path) {
		return Lists.transform(Lists.newArrayList(path.iterator()), Path::toString);
	}

	private static void assertUnsupported(Runnable call) {
		try {
			call.run();
			fail();
		} catch (UnsupportedOperationException exception) {
			// expected
		}
	}

	@Test
	public void parsingDropsEmptyNames() {
		// "/a//b/" keeps root "/", drops the empty names between and after slashes, prints as
		// "/a/b" and has file name "b".
		Path path = path("/a//b/");
		assertEquals(ImmutableList.of("/", "/a/b", "b"), ImmutableList.of(path.getRoot().toString(), path.toString(),
			path.getFileName().toString()));
		assertEquals(ImmutableList.of("a", "b"), names(path));
		assertEquals("b", path.getName(1).toString());
		// A relative path has no root.
		assertNull(path("a/b").getRoot());
		// The empty string still gives one empty name.
		assertEquals(ImmutableList.of(""), names(path("")));
		// toFile gives the same File as the string with the name elements joined.
		assertEquals(new File("a/b"), path("a/b").toFile());
	}

	@Test
	public void parentsEndAtTheRoot() {
		// Parents end at the root: "/a" has parent "/", while "/" and the single relative name "a"
		// have none.
		assertEquals(path("/a"), path("/a/b").getParent());
		assertEquals(path("/"), path("/a").getParent());
		assertNull(path("a").getParent());
		assertNull(path("/").getParent());
		assertEquals(path("a"), path("a/b").getParent());
	}

	@Test
	public void subpathChecksItsBounds() {
		// Names 1 up to 3 of /a/b/c give the relative path b/c.
		assertEquals(path("b/c"), path("/a/b/c").subpath(1, 3));
		// Begin equal to end, end past the name count (4 of 3), and a negative begin must all
		// throw IllegalArgumentException.
		for (int[] bounds : new int[][] { { 3, 3 }, { 0, 4 }, { -1, 1 } }) {
			try {
				path("/a/b/c").subpath(bounds[0], bounds[1]);
				fail();
			} catch (IllegalArgumentException exception) {
				// expected
			}
		}
	}

	@Test
	public void startsAndEndsWithCompareNamesAndRoots() {
		// Prefixes match whole names and the root: an absolute path never starts with a relative
		// one, a longer path never matches, and "/" prefixes any absolute path.
		assertTrue(path("/a/b").startsWith("/a"));
		assertFalse(path("/a/b").startsWith("a"));
		assertFalse(path("/a/b").startsWith("/a/b/c"));
		// A default-file-system path with the same names is not a prefix.
		assertFalse(path("/a/b").startsWith(Paths.get("/a")));
		assertTrue(path("/a/b").startsWith("/"));
		// Suffixes are compared name by name; a longer argument fails, and so does a
		// default-file-system path.
		assertTrue(path("/a/b/c").endsWith("b/c"));
		assertFalse(path("b/c").endsWith("a/b/c"));
		assertFalse(path("/a/b").endsWith(Paths.get("b")));
		// An absolute argument matches only the whole absolute path, never a relative one with the
		// same names.
		assertTrue(path("/a/b").endsWith("/a/b"));
		assertFalse(path("a/b").endsWith("/a/b"));
	}

	@Test
	public void resolvingAndRelativizing() {
		// Resolving an absolute path gives that path, and a relative one is appended.
		assertEquals(path("/g"), path("/a").resolve("/g"));
		assertEquals(path("/a/b/c"), path("/a").resolve("b/c"));
		// resolveSibling swaps the last name; for single-name "b" the parent is null, so the
		// result is "x" alone.
		assertEquals(path("/a/x"), path("/a/b").resolveSibling("x"));
		assertEquals(path("x"), path("b").resolveSibling(path("x")));
		// From /a/b, one ".." climbs to /a, and then c/d goes down.
		assertEquals(path("../c/d"), path("/a/b").relativize(path("/a/c/d")));
	}

	@Test
	public void comparingAndEquality() {
		// compareTo puts /a before /b, and gives 0 against the default file system's "/a".
		assertTrue(path("/a").compareTo(path("/b")) < 0);
		assertEquals(0, path("/a//").compareTo(Paths.get("/a")));
		// "/a//" and "/a" are equal and hash alike, so a set finds one by the other.
		assertEquals(path("/a//"), path("/a"));
		assertTrue(new HashSet<>(List.of(path("/a//"))).contains(path("/a")));
		// A default-file-system path is never equal, even though compareTo gave 0.
		assertFalse(path("/a").equals(Paths.get("/a")));
	}

	@Test
	public void unsupportedOperationsThrow() {
		Path relative = path("a");
		assertUnsupported(relative::toUri);
		assertUnsupported(relative::toAbsolutePath);
		assertUnsupported(() -> {
			try {
				// The IOException that register declares is wrapped, so only
				// UnsupportedOperationException lets the check pass.
				relative.register(null);
			} catch (java.io.IOException exception) {
				throw new AssertionError(exception);
			}
		});
		Path absolute = path("/a");
		// For an absolute path, toAbsolutePath returns the same object instead of throwing.
		assertSame(absolute, absolute.toAbsolutePath());
	}
}
