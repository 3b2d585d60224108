// Replacement for the terminal SDK's ExceptionUtils (the SDK is served by no registry).
package com.terminal.sdk.core.util;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The innermost cause of e, or e itself when it has none.
     */
    public static Throwable getRootCause(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
