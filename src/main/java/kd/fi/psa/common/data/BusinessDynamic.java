/*
 * Wraps one DynamicObject and exposes its primary key, number and name. Equality needs the exact
 * same class and compares primary keys as text, so a Long 5 key and a String "5" key match.
 * hashCode hashes the same text so that it stays consistent with equals.
 */
package kd.fi.psa.common.data;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以一条实体数据为底的业务对象
 */
public abstract class BusinessDynamic {

    protected final DynamicObject dynamic;

    protected BusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public Object getPkValue() {
        return dynamic.getPkValue();
    }

    public String getNumber() {
        return dynamic.getString("number");
    }

    public String getName() {
        return dynamic.getString("name");
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && String.valueOf(getPkValue()).equals(String.valueOf(((BusinessDynamic) o).getPkValue()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(getPkValue()).hashCode();
    }
}
