/*
 * Serializable parameter for save and submit that holds the whole tree as one JSON string; this
 * class does not parse it.
 */
package kd.fi.psa.business.diagnosis.index.param;

/**
 * 保存、提交价值树：树的 JSON
 */
public class SaveEventParam extends EventParam {

    private static final long serialVersionUID = 1L;

    private String indexDataInfo;

    public String getIndexDataInfo() {
        return indexDataInfo;
    }

    public void setIndexDataInfo(String indexDataInfo) {
        this.indexDataInfo = indexDataInfo;
    }
}
