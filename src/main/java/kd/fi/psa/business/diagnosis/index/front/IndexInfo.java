/*
 * Serializable node of the value tree. The id, name and sub-index flag are fixed at construction,
 * while the value, comparison values and computed flag can be set afterwards.
 */
package kd.fi.psa.business.diagnosis.index.front;

import java.io.Serializable;

/**
 * 价值树上的一个指标：id、名称、值、是否下级指标、比较值，以及值是否实时计算得来
 */
public class IndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    /**
     * Not final, so a computed value can replace the one given at construction.
     */
    private String value;
    private final boolean isSubIndex;
    /**
     * Null until set; it then holds the two comparison percentages and their arrows.
     */
    private Subvalue subvalue;
    /**
     * Defaults to false until setFromCommitMix is called.
     */
    private boolean fromCommitMix;

    public IndexInfo(String id, String name, String value, boolean isSubIndex) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.isSubIndex = isSubIndex;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSubIndex() {
        return isSubIndex;
    }

    public Subvalue getSubvalue() {
        return subvalue;
    }

    public void setSubvalue(Subvalue subvalue) {
        this.subvalue = subvalue;
    }

    public boolean isFromCommitMix() {
        return fromCommitMix;
    }

    public void setFromCommitMix(boolean fromCommitMix) {
        this.fromCommitMix = fromCommitMix;
    }
}
