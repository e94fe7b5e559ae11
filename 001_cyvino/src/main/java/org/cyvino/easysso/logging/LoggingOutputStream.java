/*
 * An OutputStream that writes what it receives into the log, one DEBUG message a line, under this
 * class's logger. The logger lies inside org.cyvino, so the test-mode capture sees the lines; it
 * is used behind a PrintStream to send Jespa's log and stderr there. Bytes are decoded with the
 * platform charset, the one a PrintStream without a charset encodes with. A line is logged when
 * its '\n' arrives (a '\r' before it is dropped, empty lines are skipped); flush leaves an
 * unfinished line waiting, close logs it.
 */
package org.cyvino.easysso.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class LoggingOutputStream extends OutputStream {
    private static final Logger log = Logger.getLogger(LoggingOutputStream.class);

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b) {
        if (b == '\n') {
            logLine();
        } else {
            line.write(b);
        }
    }

    @Override
    public synchronized void close() {
        logLine();
    }

    private void logLine() {
        String text = line.toString(Charset.defaultCharset());
        line.reset();
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (!text.isEmpty()) {
            log.debug(text);
        }
    }
}
