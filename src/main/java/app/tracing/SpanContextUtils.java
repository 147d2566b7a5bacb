/*
 * Stores and reads the current Span in a scope Context under one private key. getCurrentSpan
 * returns BlankSpan.INSTANCE when no span is set, so it never returns null. Both methods pass the
 * context through checkNotNull first.
 */
package app.tracing;

import scope.Context;
import trace.BlankSpan;
import trace.Span;
import app.internal.util.Preconditions;

public final class SpanContextUtils {
    private static final Context.Key<Span> SPAN_KEY = Context.key("opencensus-trace-span-key");

    public static Span getCurrentSpan(Context context) {
        Span s = SPAN_KEY.get(Preconditions.checkNotNull(context, "context"));
        return s == null ? BlankSpan.INSTANCE : s;
    }

    public static Context withSpan(Context context, Span s) {
        return Preconditions.checkNotNull(context, "context").withValue(SPAN_KEY, s);
    }
}
