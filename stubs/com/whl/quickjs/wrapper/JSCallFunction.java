// Stand-in for the QuickJS wrapper's host-function interface, served by the GraalJS-backed QuickJSContext.
package com.whl.quickjs.wrapper;

/**
 * A Java function callable from script. Arguments arrive as String, Boolean, Number (Integer,
 * Long or Double), JSObject, or null for null and undefined. A thrown exception reaches the script
 * as an Error carrying the exception's message.
 */
public interface JSCallFunction {
    Object call(Object... args);
}
