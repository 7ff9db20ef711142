/*
 * Immutable, serializable item produced by splitting an index relation formula, sent to the
 * front-end control.
 */
package kd.fi.psa.business.diagnosis.index.front;

import java.io.Serializable;

/**
 * 指标关系拆出的一项：指标卡片（card）或运算符（operator），带卡片前后的括号与常数
 */
public class ChildrenInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final String type;
    private final String value;
    /**
     * Text that goes before the card, per the class comment a bracket or constant.
     */
    private final String prev;
    /**
     * Text that goes after the card, per the class comment a bracket or constant.
     */
    private final String append;

    public ChildrenInfo(String id, String name, String type, String value, String prev, String append) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.value = value;
        this.prev = prev;
        this.append = append;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getPrev() {
        return prev;
    }

    public String getAppend() {
        return append;
    }
}
