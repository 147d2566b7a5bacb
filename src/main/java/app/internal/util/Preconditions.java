/*
 * Static guards that throw NullPointerException, IllegalArgumentException or IllegalStateException
 * when a check fails. The exception message is the String.valueOf text of the given message. A
 * null-tolerant equality test sits alongside them.
 */
package app.internal.util;

public final class Preconditions {

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static void checkState(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

    /**
     * Two nulls count as equal. A null against a non-null is unequal, and equals is never called
     * on a null.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

}
