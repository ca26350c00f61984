/* Stand-in for the host engine's Logger: a destination for messages. */
package net.sf.saxon.lib;

public abstract class Logger {

    public abstract void info(String message);
}
