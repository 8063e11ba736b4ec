// Stand-in for the host platform: string checks.
package kd.bos.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
