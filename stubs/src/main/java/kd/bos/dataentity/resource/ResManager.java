/* Stand-in for the host platform: localised resources; the text given is the text shown, formatted
 * with its arguments when some are given. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args != null && args.length > 0 ? String.format(text, args) : text;
    }

    public static String getLanguage() {
        return "zh_CN";
    }
}
