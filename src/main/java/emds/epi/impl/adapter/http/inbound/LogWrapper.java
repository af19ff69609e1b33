/*
 * Routes Jetty's logging calls to the java.util.logging root logger, mapping debug to FINE, info
 * to INFO and warn to WARNING. The three-argument methods first fill Jetty's "{}" placeholders
 * through format, while the Throwable variants pass the exception on unchanged.
 */
package emds.epi.impl.adapter.http.inbound;

import java.util.logging.Level;

import org.mortbay.log.Logger;

/**
 * adapter of the jetty logging interface to the java logging framework
 */
public class LogWrapper implements org.mortbay.log.Logger {
    /** underlying logging (Java logging) */ 
    private java.util.logging.Logger logger;
    /** flag if the debuggin is enabled or not */
    private boolean debugEnabled;

    public LogWrapper() {
        // The empty name selects the root logger, so output follows the root handlers and level
        // configuration.
        logger = java.util.logging.Logger.getLogger("");
        debugEnabled = false;
    }

    public void debug(String arg0, Throwable arg1) {
        logger.log(Level.FINE, arg0, arg1);
    }

    public void debug(String arg0, Object arg1, Object arg2) {
        logger.log(Level.FINE, format(arg0, arg1, arg2));
    }

    /**
     * Every requested name gets this same instance, so all Jetty loggers share one debug flag and
     * the root logger.
     */
    public org.mortbay.log.Logger getLogger(String arg0) {
        return this;
    }

    public void info(String arg0, Object arg1, Object arg2) {
        logger.log(Level.INFO, format(arg0, arg1, arg2));
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void warn(String arg0, Throwable arg1) {
        logger.log(Level.WARNING, arg0, arg1);
    }

    public void warn(String arg0, Object arg1, Object arg2) {
        logger.log(Level.WARNING, format(arg0, arg1, arg2));
    }

    /**
     * fills Jetty's "{}" placeholders, in order, with the given values
     */
    private static String format(String msg, Object arg1, Object arg2) {
        // The limit of 3 keeps at most two placeholders: "a {} b {} c" with x and y gives "a x b y
        // c", "a {}" gives "a x", a message with no placeholder comes back as is, and a third "{}"
        // stays literal in parts[2].
        String[] parts = msg.split("\\{\\}", 3);
        return parts.length == 3 ? parts[0] + arg1 + parts[1] + arg2 + parts[2]
                : parts.length == 2 ? parts[0] + arg1 + parts[1] : msg;
    }

}
