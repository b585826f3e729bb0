/*
 * Turns a stored area string into its display name.
 */
package util;

public class AreaUtil {

    /** "mainland:广东省/广州市/天河区:440106" is shown as "广东省广州市天河区". */
    public static String toDisplayName(String area) {
        // With no colon the whole string is used; either way slashes are removed, and an empty
        // string gives an empty string.
        String[] parts = area.split(":");
        return (parts.length > 1 ? parts[1] : parts[0]).replace("/", "");
    }
}
