/*
 * Immutable carrier of one dimension of a multidimensional model and the members picked for it.
 * All fields are set once in the constructor and only read back through getters.
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 多维维度及所选成员
 */
public class DimensionDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final String dimEntityName;
    /**
     * The list reference is stored as passed, so later changes the caller makes to it show through
     * getMembers.
     */
    private final List<MemberDTO> members;

    public DimensionDTO(Long id, String number, String name, String dimEntityName, List<MemberDTO> members) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.dimEntityName = dimEntityName;
        this.members = members;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDimEntityName() {
        return dimEntityName;
    }

    public List<MemberDTO> getMembers() {
        return members;
    }
}
