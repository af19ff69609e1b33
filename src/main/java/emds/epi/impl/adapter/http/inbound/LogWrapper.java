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

    /**
     * Jetty's output is routed into one java.util.logging logger; the debug flag starts false and
     * is kept here, not taken from the logger's level.
     */
    public LogWrapper() {
        logger = java.util.logging.Logger.getLogger("");
        debugEnabled = false;
    }

    public void debug(String arg0, Throwable arg1) {
        logger.log(Level.FINE, arg0, arg1);
    }

    public void debug(String arg0, Object arg1, Object arg2) {
        logger.log(Level.FINE, arg0);
    }

    /**
     * Every name Jetty asks for gets this same instance, so all Jetty loggers share one debug
     * flag.
     */
    public org.mortbay.log.Logger getLogger(String arg0) {
        return this;
    }

    public void info(String arg0, Object arg1, Object arg2) {
        logger.log(Level.INFO, arg0);
    }

    /**
     * Only the flag set through setDebugEnabled is reported, whatever level the underlying logger
     * is set to.
     */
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
        logger.log(Level.WARNING, arg0);
    }


}
