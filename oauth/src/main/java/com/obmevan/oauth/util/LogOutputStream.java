package com.obmevan.oauth.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs each line written to it at the given level.
 */
public class LogOutputStream extends OutputStream {

    private final Logger _logger;
    private final Level _level;
    private final ByteArrayOutputStream _line = new ByteArrayOutputStream();

    public LogOutputStream(Logger pLogger, Level pLevel) {
        _logger = pLogger;
        _level = pLevel;
    }

    @Override
    public synchronized void write(int pByte) {
        if (pByte == '\n') {
            flush();
        } else {
            _line.write(pByte);
        }
    }

    /** Logs what was written since the last line, if anything. */
    @Override
    public synchronized void flush() {
        if (_line.size() > 0) {
            _logger.log(_level, _line.toString(StandardCharsets.UTF_8));
            _line.reset();
        }
    }
}
