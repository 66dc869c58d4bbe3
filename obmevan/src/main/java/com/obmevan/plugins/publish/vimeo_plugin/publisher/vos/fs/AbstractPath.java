/*
 * Implements the java.nio Path interface on strings alone: a path is an optional root separator
 * plus an immutable list of names, and every derived path is rebuilt by passing strings to
 * getFileSystem().getPath. Comparisons work on string forms within one file system, and relativize
 * borrows the default file system. Normalizing and real-path lookup return the path unchanged,
 * while URIs, watch registration and relative toAbsolutePath throw UnsupportedOperationException.
 */
package com.obmevan.plugins.publish.vimeo_plugin.publisher.vos.fs;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractPath implements Path {

    /**
     * These field initializers call the abstract getFileSystem() before any subclass constructor
     * body runs, so an implementation must answer it without its own instance fields. The splitter
     * drops empty segments, so doubled or trailing separators vanish.
     */
    private final Splitter _splitter = Splitter.on(this.getFileSystem()
	    .getSeparator()).omitEmptyStrings();

    private final Joiner _joiner = Joiner.on(this.getFileSystem()
	    .getSeparator());

    protected final String _root;
    protected final List<String> _names;

    /**
     * The root is recorded only when the string starts with the separator: "/a//b/" gives root "/"
     * and names [a, b], and "" gives no root and no names.
     */
    public AbstractPath(String path) {
	final List<String> names = Lists.newArrayList(this._splitter
		.splitToList(path));

	if (path.startsWith(this.getFileSystem().getSeparator())) {
	    this._root = this.getFileSystem().getSeparator();
	} else {
	    this._root = null;
	}

	this._names = Collections.unmodifiableList(names);
    }

    /**
     * Parts may contain separators and are split further, so ["/a", "b/c"] gives root "/" and
     * names [a, b, c]. Only the first part decides absoluteness, and an empty list fails at
     * get(0).
     */
    public AbstractPath(List<String> nameParts) {
	final List<String> names = Lists.newArrayList();

	for (final String name : nameParts) {
	    names.addAll(this._splitter.splitToList(name));
	}

	if (nameParts.get(0)
		.startsWith(this.getFileSystem().getSeparator())) {
	    this._root = this.getFileSystem().getSeparator();
	} else {
	    this._root = null;
	}

	// A list of one empty string keeps a single empty name, so that path reports one name rather
	// than zero.
	if (nameParts.equals(Arrays.asList(""))) {
	    this._names = ImmutableList.of("");
	} else {
	    this._names = Collections.unmodifiableList(names);
	}
    }

    @Override
    public boolean isAbsolute() {
	return this._root != null;
    }

    @Override
    public Path getRoot() {
	return this._root != null ? this.getFileSystem().getPath(this._root)
		: null;
    }

    @Override
    public Path getFileName() {
	return this._names.isEmpty() ? null : this.getFileSystem().getPath(
		this._names.get(this._names.size() - 1));
    }

    @Override
    public Path getParent() {
	if (this._names.isEmpty()
		|| (this._names.size() == 1 && this._root == null)
			|| this.equals(this.getRoot())) {
	    return null;
	} else {
	    // Absolute paths are rebuilt from the root plus all but the last name, so "/a/b/c" gives
	    // getPath("/", "a", "b") and "/a" gives "/"; relative ones use subpath, so "a/b" gives
	    // "a".
	    return ((this._root != null) ? this.getFileSystem().getPath(
		    this._root,
		    this._names.subList(0, this._names.size() - 1).toArray(
			    new String[0]))
		    : this.subpath(0, (this._names.size() - 1)));
	}
    }

    @Override
    public int getNameCount() {
	return this._names.size();
    }

    @Override
    public Path getName(int index) {
	return this.getFileSystem().getPath(this._names.get(index));
    }

    @Override
    public Path subpath(int start, int end) {
	// Requires 0 <= start < count and end <= count; the name at start is always included, so
	// "a/b/c" with (1, 3) gives "b/c".
	if (start >= 0 && start < this.getNameCount() && end <= this.getNameCount()) {
	    return this.getFileSystem().getPath(
		    this._names.get(start),
		    this._names.subList(start + 1, end).toArray(new String[0]));
	} else {
	    throw new IllegalArgumentException();
	}
    }

    @Override
    public boolean startsWith(Path path) {
	try {
	    if (!Objects.equal(this.getFileSystem(), path.getFileSystem())) {
		return false;
	    }

	    if (!Objects.equal(this.getRoot(), path.getRoot())) {
		return false;
	    }

	    // Compares this path's leading names with all of the argument's; a longer argument makes
	    // subpath throw, which the catch turns into false. An argument with no names is the root,
	    // which the check above has matched, or the empty path.
	    return path.getNameCount() == 0 ? path.isAbsolute() : this.subpath(0, path.getNameCount()).equals(
		    path.subpath(0, path.getNameCount()));
	} catch (final IllegalArgumentException exception) {
	    return false;
	}
    }

    @Override
    public boolean startsWith(String string) {
	return this.startsWith(this.getFileSystem().getPath(string));
    }

    @Override
    public boolean endsWith(Path path) {
	try {
	    if (!Objects.equal(this.getFileSystem(), path.getFileSystem())) {
		return false;
	    }

	    // Takes this path's last n names, n being the argument's count, so "/a/b/c" ends with
	    // "b/c" through subpath(1, 3); a longer argument gives a negative start and so false. An
	    // absolute argument can only be the whole path.
	    return path.isAbsolute() ? this.equals(path) : this.subpath(
		    this.getNameCount() - path.getNameCount(),
		    this.getNameCount()).equals(path);
	} catch (final IllegalArgumentException exception) {
	    return false;
	}
    }

    @Override
    public boolean endsWith(String string) {
	return this.endsWith(this.getFileSystem().getPath(string));
    }

    @Override
    public Path normalize() {
	// FIXME: WARNING - This path implementation ignores symlinks and relative paths.
	return this;
    }

    @Override
    public Path resolve(Path path) {
	if (path.isAbsolute()) {
	    return path;
	} else {
	    // Putting the root first lets getPath rebuild an absolute result: "/a" resolved with "b/c"
	    // becomes getPath("/", "a", "b", "c").
	    final List<String> names = Lists.newArrayList();

	    if (this._root != null) {
		names.add(this._root);
	    }

	    names.addAll(this._names);
	    names.addAll(ImmutableList.copyOf(path.iterator()).stream()
		    .map(name -> name.toString()).collect(Collectors.toList()));

	    return this.getFileSystem().getPath(
		    names.get(0),
		    names.subList(1, names.size()).toArray(new String[0]));
	}
    }

    @Override
    public Path resolve(String string) {
	return this.resolve(this.getFileSystem().getPath(string));
    }

    @Override
    public Path resolveSibling(Path path) {
	final Path parent = this.getParent();
	if (parent == null) {
	    return path;
	} else {
	    return parent.resolve(path);
	}
    }

    @Override
    public Path resolveSibling(String string) {
	return this.resolveSibling(this.getFileSystem().getPath(string));
    }

    @Override
    public Path relativize(Path path) {
	// Both paths are copied to the default file system, relativized there, and the result copied
	// back, so the default file system's rules decide the answer.
	return this.copyPath(copyPathOnFileSystem(this, FileSystems.getDefault())
		.relativize(copyPathOnFileSystem(path, FileSystems.getDefault())));
    }

    @Override
    public URI toUri() {
	// TODO: implement on demand
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Path toAbsolutePath() {
	if (this.isAbsolute()) {
	    return this;
	} else {
	    // TODO: implement on demand
	    throw new UnsupportedOperationException("Not supported yet.");
	}
    }

    @Override
    public Path toRealPath(LinkOption... options) throws IOException {
	// FIXME: WARNING - This path implementation ignores symlinks and relative paths.
	return this;
    }

    @Override
    public File toFile() {
	// Built from the string form, so java.io.File resolves a relative path against the working
	// directory.
	return new File(this.toString());
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] kinds,
	    WatchEvent.Modifier... modifiers) throws IOException {
	// TODO: implement on demand
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... kinds)
	    throws IOException {
	// TODO: implement on demand
	throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Iterator<Path> iterator() {
	return this._names.stream()
		.map(name -> this.getFileSystem().getPath(name)).iterator();
    }

    @Override
    public int compareTo(Path path) {
	// Plain string order; unlike equals it ignores which file system each path belongs to.
	return this.toString().compareTo(path.toString());
    }

    @Override
    public String toString() {
	// Names are joined, a leading separator is dropped so the root is not doubled, then the root
	// is prepended: root "/" with [a, b] gives "/a/b".
	String string = this._joiner.join(this._names);
	if (string.startsWith(this.getFileSystem().getSeparator())) {
	    string = string.substring(this.getFileSystem().getSeparator()
		    .length());
	}
	if (this._root != null) {
	    string = this._root + string;
	}
	return string;
    }

    @Override
    public boolean equals(Object another) {
	if (another instanceof Path
		&& Objects.equal(this.getFileSystem(),
			((Path) another).getFileSystem())) {
	    return this.toString().equals(another.toString());
	} else {
	    return false;
	}
    }

    @Override
    public int hashCode() {
	return this.toString().hashCode();
    }

    private Path copyPath(Path source) {
	return copyPathOnFileSystem(source, this.getFileSystem());
    }

    /**
     * Root and first name are merged into getPath's first argument, so "/a/b" is passed as ("/a",
     * "b").
     */
    private static Path copyPathOnFileSystem(Path path, FileSystem fileSystem) {
	final List<String> parts = namesAsStrings(path);
	String firstPart = "";
	if (path.getRoot() != null) {
	    firstPart += path.getRoot().toString();
	}
	if (!parts.isEmpty()) {
	    firstPart += parts.get(0);
	}
	String[] otherParts = new String[0];
	if (parts.size() > 1) {
	    otherParts = parts.subList(1, parts.size()).toArray(otherParts);
	}
	return fileSystem.getPath(firstPart, otherParts);
    }

    private static List<String> namesAsStrings(Path path) {
	return ImmutableList.copyOf(path.iterator()).stream().map(Path::toString)
		.collect(Collectors.toList());
    }
}
