/*
 * An unchecked exception that the file integration uses to wrap I/O and other failures, so callers
 * deal with one runtime type instead of checked IOExceptions.
 */
package com.elnovio.integration.inbound.files;

public class FileIntegrationException extends RuntimeException {

    private static final long serialVersionUID = 1593996657786896628L;

    public FileIntegrationException() {
        super();
        }

    public FileIntegrationException(String message) {
        super(message);
        }

    public FileIntegrationException(Throwable cause) {
        super(cause);
        }

    public FileIntegrationException(String message, Throwable cause) {
        super(message, cause);
        }

    /**
     * Passes the suppression and stack-trace flags straight to RuntimeException, so a caller can
     * build a cheaper exception that records no trace.
     */
    public FileIntegrationException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        }

    }
