/*
 * Static entry point that formats throwables and logs messages through TraceCore. Its static block
 * installs StackTraceFormatterImpl at class initialization, and that formatter reads the two
 * static resolvers to find classes and packages.
 */
package util.log;

import trace.ClassResolver;
import trace.PackageResolver;
import trace.ThrowableWrapper;
import trace.TraceCore;

/**
 * 故障追踪工具类
 *
 */
public class ErrorTrace {

    /**
     * Package-private so StackTraceFormatterImpl can read both resolvers directly.
     */
    static PackageResolver packageResolver = new PackageResolverImpl();
    static ClassResolver classResolver = new ClassResolverImpl();

    static {

        // install the custom stack trace formatter

        final StackTraceFormatterImpl stackTraceFormatter = new StackTraceFormatterImpl();

        // Runs once at class initialization, so the formatter is in place before formatThrowable
        // or logMessage first runs.
        TraceCore.setStackTraceFormatter(stackTraceFormatter);

    }

    public static String formatThrowable(Throwable throwable) {


        final ThrowableWrapper throwableWrapper = new ThrowableWrapper(throwable);
        return TraceCore.format(throwableWrapper);
    }

    public static void logMessage(String message) {

        TraceCore.log(message);
    }

}
