// Stand-in for the QuickJS wrapper's module loader base, used by the GraalJS-backed QuickJSContext.
package com.whl.quickjs.wrapper;

/**
 * Resolves and supplies the modules that an evaluated module imports. A loader in bytecode mode
 * supplies getModuleBytecode, in the compiled form of QuickJSContext.compileModule; otherwise
 * getModuleStringCode supplies the text.
 */
public abstract class ModuleLoader {
    public abstract boolean isBytecodeMode();

    public abstract byte[] getModuleBytecode(String moduleName);

    public abstract String getModuleStringCode(String moduleName);

    /**
     * Name of the module that moduleName means when imported from baseModuleName. The name is
     * kept as written unless a subclass resolves it.
     */
    public String moduleNormalizeName(String baseModuleName, String moduleName) {
        return moduleName;
    }
}
