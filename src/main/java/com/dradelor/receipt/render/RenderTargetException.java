/*
 * Unchecked, so render code can throw it without declaring it. Both constructors pass straight
 * through to RuntimeException.
 */
package com.dradelor.receipt.render;

public class RenderTargetException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RenderTargetException(String message) {
        super(message);
    }

    public RenderTargetException(String message, Throwable cause) {
        super(message, cause);
    }
}
