// Part of the stand-in of the third-party NTLM library (jespa.util.LogStream): the library's log
// sink, as the plug-in sets and reads it by reflection.
package jespa.util;

import java.io.PrintStream;

/**
 * Where the library logs and how much: messages at a level above the current one are dropped
 * (0 nothing, 1 errors and important events, up to 4 everything).
 */
public class LogStream {

    private static volatile PrintStream instance = System.err;
    private static volatile int level = 1;

    public static void setInstance(PrintStream printStream) {
        instance = printStream;
    }

    public static PrintStream getInstance() {
        return instance;
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    /**
     * Prints the message when its level is within the current one.
     */
    public static void println(int messageLevel, String message) {
        PrintStream out = instance;
        if (messageLevel <= level && out != null) {
            out.println(message);
        }
    }
}
