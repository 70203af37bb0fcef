/*
 * A Robolectric runner whose sandbox loads the org.apache.http classes from the test class path
 * rather than instrumenting them, for tests that declare it as their runner.
 */
package com.evrivex.manga.intlnew;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Lets the app's Apache HttpClient come whole from the class path: the sandbox would otherwise
 * take the platform's older SSLSocketFactory, which breaks the app's https requests. That class is
 * named too, as sandboxes are shared between configurations that differ only in packages.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for this method, so every other loading rule stays
        // as Robolectric sets it, and adds only the two exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
