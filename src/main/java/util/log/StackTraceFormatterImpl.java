/*
 * Renders a stack trace element for TraceCore as class.method followed by a source part such as
 * (File.java:line), (Native Method) or (Unknown Source). When colorize is true it also appends
 * class location and package version details, which it finds through ErrorTrace's resolvers.
 */
package util.log;

import trace.TraceCore;

public class StackTraceFormatterImpl implements trace.StackTraceFormatter{
    @Override
    public String formatElement(StackTraceElement stackTraceElement,
                                final boolean showPackage, final boolean colorize) {

        final StringBuilder builder = new StringBuilder();
        final String className = stackTraceElement.getClassName(); // "javax.servlet.http.HttpServlet"
        builder.append(className);

        builder.append(".");

        builder.append(stackTraceElement.getMethodName()); // "service"


        // The native check comes first. A null or empty file name is treated as an unknown source.
        if (stackTraceElement.isNativeMethod()) {
            // native method: "(Native Method)"
            builder.append(nativeMethodLabel());
        } else if (stackTraceElement.getFileName() != null && stackTraceElement.getFileName().length() > 0) {

            // "(HttpServlet.java"
            builder.append("(");
            builder.append(stackTraceElement.getFileName());

            // "(HttpServlet.java:1145)"
            if (stackTraceElement.getLineNumber() >= 0) {
                // Negative line numbers are dropped, so a file A.java with line -1 renders as
                // (A.java).
                builder.append(":");
                builder.append(stackTraceElement.getLineNumber());
            }

            builder.append(")");
        } else {
            // source unknown: "(Unknown Source)"
            builder.append(unknownSourceLabel());
        }

        // In this formatter the flag decides whether class details are appended; the text itself
        // is not colored here.
        if (colorize) {
            builder.append(formatClassInfo(stackTraceElement));
        }

        return builder.toString();
    }

    @Override
    public  String formatClassInfo(StackTraceElement stackTraceElement) {

        final StringBuilder builder = new StringBuilder();
        String className = stackTraceElement.getClassName(); // "javax.servlet.http.HttpServlet"
        // Uses the three-step loader search; when no class is found the details are an empty
        // string.
        final Class<?> customClass = ErrorTrace.classResolver.findClass(className);
        if (customClass != null) {

            // Combines where the class was loaded from with its package version, looking the
            // package up by the name derived from className.
            builder.append(TraceCore.formatClassDetails(TraceCore.getClassLocation(customClass),
                    TraceCore.getPackageVersion(ErrorTrace.packageResolver, customClass, TraceCore.getPackageName(className))));
        }
        return builder.toString();
    }

    @Override
    public  String formatPrefix(StackTraceElement stackTraceElement) {

        // Elements get no prefix.
        return "";
    }



    /**
     * Label appended for a native method in a stack trace.
     * @return "(Native Method)"
     */
    public  String nativeMethodLabel() {

        return "(Native Method)";
    }

    /**
     * Label appended when the source of a stack trace element is unknown.
     * @return "(Unknown Source)"
     */
    public  String unknownSourceLabel() {

        return "(Unknown Source)";
    }
}
