// Stand-in for the host platform's KDBizException, written from its callers.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
