/*
 * Stand-in for the app store's licence server, which is not rebuilt here: it refuses every check,
 * so no installation is ever licensed by it.
 */
package store;

public class LicenseServer {
    /** Asks whether this installation of the package holds a licence. The answer is always no. */
    public static boolean check(String packageName) {
        return false;
    }
}
