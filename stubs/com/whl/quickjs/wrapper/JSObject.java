// Stand-in for the QuickJS wrapper's object interface, served by the GraalJS-backed QuickJSContext.
package com.whl.quickjs.wrapper;

/**
 * A script object seen from Java; objects, arrays and functions all come back as this type.
 */
public interface JSObject {
    void setProperty(String name, JSCallFunction value);

    void setProperty(String name, String value);

    /** Same conversions as the arguments of a JSCallFunction. */
    Object getProperty(String name);
}
