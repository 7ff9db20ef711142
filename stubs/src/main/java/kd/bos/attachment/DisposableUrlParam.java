/* Stand-in for the host platform: a one-off download link's parameters (file URL, entity, record, permission item). */
package kd.bos.attachment;

public class DisposableUrlParam {
    private final String url;
    private final String entityNum;
    private final Object pkId;
    private final String permItem;

    public DisposableUrlParam(String url, String entityNum, Object pkId, String permItem) {
        this.url = url;
        this.entityNum = entityNum;
        this.pkId = pkId;
        this.permItem = permItem;
    }

    public String getUrl() {
        return url;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public Object getPkId() {
        return pkId;
    }

    public String getPermItem() {
        return permItem;
    }
}
