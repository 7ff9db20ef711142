/* Stand-in for the host platform: reads a parameter of a URL. */
package kd.bos.form.control;

public class UrlUtil {
    public static String getParam(String url, String name) {
        int q = url.indexOf('?');
        for (String pair : url.substring(q + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? kv[1] : "";
            }
        }
        return null;
    }
}
