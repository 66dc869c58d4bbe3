/*
 * Stand-in for the maker's input chunker: hands out a byte source in chunks of a fixed size, and
 * can be moved to any offset between chunks.
 */
package com.obmevan.cattura_commons.utilities.io;

import com.google.common.io.ByteSource;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class InputChunker {

    private final int _chunkSize;

    public InputChunker(int pChunkSize) {
        _chunkSize = pChunkSize;
    }

    public Chunks chunk(ByteSource pSource) {
        return () -> new ChunkIterator(pSource);
    }

    public interface Chunks extends Iterable<Chunk> {

        @Override
        ChunkIterator iterator();
    }

    public final class ChunkIterator implements Iterator<Chunk>, Closeable {

        private final ByteSource _source;
        private long _totalRead;

        private ChunkIterator(ByteSource pSource) {
            _source = pSource;
        }

        @Override
        public boolean hasNext() {
            try {
                return _totalRead < _source.size();
            } catch (IOException pE) {
                throw new UncheckedIOException(pE);
            }
        }

        @Override
        public Chunk next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            try {
                byte[] data = _source.slice(_totalRead, _chunkSize).read();
                _totalRead += data.length;
                return new Chunk(data);
            } catch (IOException pE) {
                throw new UncheckedIOException(pE);
            }
        }

        /** Bytes handed out so far. */
        public long getTotalRead() {
            return _totalRead;
        }

        /** The next chunk starts at this offset. */
        public void seek(long pOffset) {
            _totalRead = pOffset;
        }

        @Override
        public void close() throws IOException {
        }
    }

    public static final class Chunk {

        private final byte[] _data;

        private Chunk(byte[] pData) {
            _data = pData;
        }

        public byte[] getData() {
            return _data;
        }
    }
}
