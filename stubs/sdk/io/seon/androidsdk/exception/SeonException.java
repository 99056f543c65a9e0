/*
 * Stand-in for the SEON fraud-prevention SDK, which no registry here serves: thrown when no
 * fingerprint can be made.
 */
package io.seon.androidsdk.exception;

public class SeonException extends Exception {
    public SeonException(String message) {
        super(message);
    }
}
