package co.garlador.garlador;

/**
 * Carries an exception thrown by a caller's code out of the SDK.
 */
class WrappedException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods that declare nothing; getCause returns the original.
     */
    WrappedException(Throwable cause) {
        super(cause);
    }
}
