/*
 * Checked exception that wraps another exception as its cause.
 */
package fi.cyravan.alaudacore.api;

public class NetworkException extends Exception {

    public NetworkException(Exception e) {
        super(e);
    }


}
