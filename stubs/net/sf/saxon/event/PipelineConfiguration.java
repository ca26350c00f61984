/* Stand-in for the host engine's PipelineConfiguration, with only the members this project calls. */
package net.sf.saxon.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.UnfailingErrorListener;
import net.sf.saxon.om.Item;

public class PipelineConfiguration {

    private final Configuration config;
    private ParseOptions parseOptions = new ParseOptions();
    private final Map<String, Object> components = new HashMap<>();
    private Controller controller;
    private UnfailingErrorListener errorListener = new UnfailingErrorListener() {
    };
    private boolean recoverFromValidationErrors;
    private int hostLanguage;

    public PipelineConfiguration(Configuration config) {
        this.config = config;
    }


    /** The language of the code that is running, as a host language code. */
    public Configuration getConfiguration() {
        return config;
    }

    public void setParseOptions(ParseOptions options) {
        parseOptions = options;
    }

    public ParseOptions getParseOptions() {
        return parseOptions;
    }

    public Controller getController() {
        return controller;
    }

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /** A component of the pipeline registered under a name, usually its class name; null if none. */
    public Object getComponent(String name) {
        return components.get(name);
    }

    public void setComponent(String name, Object component) {
        components.put(name, component);
    }

    /** The items being processed by the instructions that feed the pipeline; the stand-in has none. */
    public Stack<Item> getAppliedItemStack() {
        return null;
    }

    public UnfailingErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(UnfailingErrorListener listener) {
        errorListener = listener;
    }

    public boolean isRecoverFromValidationErrors() {
        return recoverFromValidationErrors;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
        recoverFromValidationErrors = recover;
    }

    /** Configuration.XSLT, Configuration.XQUERY, or 0 when no host language drives the pipeline. */
    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(int language) {
        hostLanguage = language;
    }
}
