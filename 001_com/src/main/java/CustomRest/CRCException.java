/*
 * Checked exception whose message the scanner records as a warning when it rejects a plugin class
 * or action.
 */
package CustomRest;

public class CRCException extends Exception {
    public CRCException(String message) {
        super(message);
    }
}
