/*
 * Serializable, mutable holder of one dimension member's id, number and name; DimensionDTO holds a
 * list of these. The no-argument constructor plus setters allow filling it field by field, and any
 * field left unset stays null.
 */
package kd.fi.psa.common.base.dto;

import java.io.Serializable;

/**
 * 维度成员
 */
public class MemberDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;

    public MemberDTO() {
    }

    public MemberDTO(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
