/*
 * Holds the fetch range chosen for one dimension: the dimension number plus one MemberScope per
 * member. members starts as an empty ArrayList, so getMembers returns a list until setMembers is
 * given null.
 */
package kd.fi.psa.business.base.datasource.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个维度的取数范围
 */
public class DimensionFetchScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private String dimNumber;
    private List<MemberScope> members = new ArrayList<>();

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public List<MemberScope> getMembers() {
        return members;
    }

    public void setMembers(List<MemberScope> members) {
        this.members = members;
    }
}
