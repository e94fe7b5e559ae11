// Part of the stand-in of the third-party NTLM library (jespa.util.Log4jLogStream): the log sink the
// plug-in installs when the admin routes the library's log into log4j.
package jespa.util;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A PrintStream that logs each line written to it to a log4j logger at the given level.
 */
public class Log4jLogStream extends PrintStream {

    public Log4jLogStream(Logger logger, Level level) {
        super(new LineOutputStream(logger, level), true);
    }

    // Collects bytes until a line ends, then logs the line
    private static class LineOutputStream extends OutputStream {
        private final Logger logger;
        private final Level level;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(Logger logger, Level level) {
            this.logger = logger;
            this.level = level;
        }

        @Override
        public synchronized void write(int b) {
            if (b == '\n') {
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                logger.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
            } else {
                line.write(b);
            }
        }
    }
}
