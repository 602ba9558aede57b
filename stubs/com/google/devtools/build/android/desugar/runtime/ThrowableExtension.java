/*
 * Stand-in for the Android desugar runtime's ThrowableExtension, which the build tool links into
 * an app compiled for old Android versions. Only the member that the code calls.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
