/*
 * Unchecked, so callers need no throws clause; one constructor keeps the underlying cause, the
 * other carries only a message.
 */
package com.dradelor.receipt.parse;

/** Thrown by {@link TemplateParser} for any malformed, oversized, or over-limit template. */
public class TemplateParseException extends RuntimeException {
    public TemplateParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public TemplateParseException(String message) {
        super(message);
    }
}
