/*
 * Treats null and "" alike as empty; whitespace does not count as empty.
 */
package text;

/** Small string helpers. */
public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
