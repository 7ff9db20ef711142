/*
 * Serializable holder for one picked record from a selection dialog: its id, name and number, set
 * through the constructor or setters. Nothing is validated, so any of them may be null.
 */
package kd.fi.psa.common;

import java.io.Serializable;

/**
 * F7 选择结果
 */
public class FAFF7Return implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;

    public FAFF7Return() {
    }

    public FAFF7Return(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
