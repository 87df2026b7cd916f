/*
 * Checked exception that carries only a message string to its superclass.
 */
package net.jalvovia;

public class RequestException extends Exception {
    public RequestException(String s) {
        super(s);
    }
}
