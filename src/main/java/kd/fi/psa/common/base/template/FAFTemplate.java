/*
 * Collects a field list and rows of values for a subclass to turn into DynamicObject data.
 * setFields stores the field array and returns a Builder bound to the same template. Each
 * addValues call appends one row. finish runs the subclass's build and returns the template cast
 * to the caller's type.
 */
package kd.fi.psa.common.base.template;

import java.util.ArrayList;
import java.util.List;

/**
 * 按字段清单批量构建数据的模板：公共字段值对每行生效，
 * setFields 给出各行字段（最后一项可为分录：{分录字段..., 分录标识}），addValues 逐行给值。
 */
public abstract class FAFTemplate {

    protected Object[] fields = new Object[0];
    protected final List<Object[]> rows = new ArrayList<>();

    /**
     * Rows are not cleared here, so rows added through an earlier Builder stay in the template.
     */
    public Builder setFields(Object[] fields) {
        this.fields = fields;
        return new Builder(this);
    }

    /**
     * 由字段与值生成数据
     */
    protected abstract void build();

    public abstract kd.bos.dataentity.entity.DynamicObject[] getDynamicObjects();

    public static class Builder {
        private final FAFTemplate template;

        Builder(FAFTemplate template) {
            this.template = template;
        }

        public Builder addValues(Object[] values) {
            template.rows.add(values);
            return this;
        }

        /**
         * 生成数据并返回模板；可重复调用，结果相同
         */
        @SuppressWarnings("unchecked")
        public <T extends FAFTemplate> T finish() {
            template.build();
            return (T) template;
        }
    }
}
