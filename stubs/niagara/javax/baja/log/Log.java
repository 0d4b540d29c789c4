/*
 * Stand-in for the station host's log: messages go to an slf4j logger of the same name.
 */
package javax.baja.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Log {

    private final Logger logger;

    private Log(Logger logger) { this.logger = logger; }

    public static Log getLog(String name) { return new Log(LoggerFactory.getLogger(name)); }

    public void message(String msg) { logger.info(msg); }
}
