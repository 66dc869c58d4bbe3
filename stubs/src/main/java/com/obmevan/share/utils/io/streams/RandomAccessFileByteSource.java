/*
 * Stand-in for the maker's file byte source: the bytes of a file, readable from any offset.
 */
package com.obmevan.share.utils.io.streams;

import com.google.common.base.Optional;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

public class RandomAccessFileByteSource extends ByteSource {

    private final File _file;

    public RandomAccessFileByteSource(File pFile) {
        _file = pFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        return slice(0, _file.length()).openStream();
    }

    /**
     * Negative offset or length is not rejected here, unlike Guava's ByteSource.slice, which
     * throws IllegalArgumentException.
     */
    @Override
    public ByteSource slice(long pOffset, long pLength) {
        return new ByteSource() {
            @Override
            public InputStream openStream() throws IOException {
                RandomAccessFile file = new RandomAccessFile(_file, "r");
                file.seek(pOffset);
                return ByteStreams.limit(
                        Channels.newInputStream(file.getChannel()), pLength);
            }
        };
    }

    @Override
    public Optional<Long> sizeIfKnown() {
        return Optional.of(_file.length());
    }
}
