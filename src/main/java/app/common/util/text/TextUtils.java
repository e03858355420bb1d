/*
 * Two string helpers: wrap text in a new StringBuilder, or join prefix, stamp and suffix into a
 * file name.
 */
package app.common.util.text;

public class TextUtils {

    public static StringBuilder newStringBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String buildFileName(String prefix, String stamp, String suffix) {
        return prefix + stamp + suffix;
    }
}
