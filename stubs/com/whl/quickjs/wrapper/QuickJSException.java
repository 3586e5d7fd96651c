// Stand-in for the QuickJS wrapper's exception, thrown by the GraalJS-backed QuickJSContext.
package com.whl.quickjs.wrapper;

/**
 * A script error, a refused or unreadable compiled form, or an evaluation stopped through the
 * deadline hook.
 */
public class QuickJSException extends RuntimeException {
    QuickJSException(String message, Throwable cause) {
        super(message, cause);
    }
}
