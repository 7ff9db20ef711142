/* Stand-in for the host platform: attachments. A one-off download link is the temp file's own URL. */
package kd.bos.servicehelper;

import kd.bos.attachment.DisposableUrlParam;

public class AttachmentServiceHelper {
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return param.getUrl();
    }
}
