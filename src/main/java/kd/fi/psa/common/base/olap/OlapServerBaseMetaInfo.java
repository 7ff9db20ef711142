/*
 * Serializable bean holding the id, number and name of an item returned by the multidimensional
 * service. RequestFactoryBuilder fills its subclasses from JSON by property name.
 */
package kd.fi.psa.common.base.olap;

import java.io.Serializable;

/**
 * 多维服务返回的元数据：id、编码、名称
 */
public class OlapServerBaseMetaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;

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
