/* Stand-in for the host platform: attachments. A one-off download link is the temp file's own URL; the
 * attachments uploaded to a record's attachment panel are kept in memory and printed. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    private static final List<Map<String, Object>> ATTACHMENTS = new ArrayList<>();

    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return param.getUrl();
    }

    /** Adds files (name, url, size) to the attachment panel of a record. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            attachment.put("formId", formId);
            attachment.put("pkId", String.valueOf(pkId));
            attachment.put("attachKey", attachKey);
            ATTACHMENTS.add(attachment);
            host.Runtime.print("  attachment " + attachment.get("name") + " added to " + formId + " " + pkId + " " + attachKey
                + ": files/attachments/" + attachment.get("url"));
        }
    }

    /** The files of a record's attachment panel. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> attachment : ATTACHMENTS) {
            if (formId.equals(attachment.get("formId")) && String.valueOf(pkId).equals(attachment.get("pkId"))
                && attachKey.equals(attachment.get("attachKey"))) {
                list.add(attachment);
            }
        }
        return list;
    }
}
