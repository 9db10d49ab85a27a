/*
 * Stand-in for the platform's KDException: an unchecked platform error with its message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
