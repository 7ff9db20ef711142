/*
 * A serializable record for one entry in a DimensionFetchScope member list: id, parent id, number,
 * name and a scope string. Each field has a plain getter and setter with no checks. parent holds a
 * Long id of the same kind as id, and scope is free text whose allowed values are not limited
 * here.
 */
package kd.fi.psa.business.base.datasource.dto;

import java.io.Serializable;

/**
 * 维度成员的取数范围
 */
public class MemberScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long parent;
    private String number;
    private String name;
    private String scope;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
