/* Stand-in for the host engine's Version, with only the members this project calls. */
package net.sf.saxon;

public final class Version {

    private Version() {
    }

    public static String getProductName() {
        return "host-engine-stand-in";
    }

    public static String getProductVersion() {
        // This is a fixed string, unlike Saxon's Version, which reports the version of the release
        // that is running.
        return "1.0";
    }
}
