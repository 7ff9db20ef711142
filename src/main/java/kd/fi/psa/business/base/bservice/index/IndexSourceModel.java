/*
 * Describes the data source an index reads from: its dimensions and measures and their keys, the
 * model type, the data entity, the required organization and period dimensions, filters on
 * dimension fields, and the field codes of the data table.
 */
package kd.fi.psa.business.base.bservice.index;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;

/**
 * 指标取数的模型：其维度与度量
 */
public interface IndexSourceModel {

    /**
     * Dimensions in the model's order.
     */
    List<Dimension> getDimensions();

    List<Measure> getMeasures();

    /**
     * 模型类型：“0”分析模型
     */
    String getModelType();

    Object getPkValue();

    Long getID();

    /**
     * 取数的实体（模型的数据表）
     */
    String getEntitynumber();

    List<Object> getMeasurePkIds();

    List<Object> getDimensionPkIds();

    /**
     * 组织、期间必要维度
     */
    Dimension getOrgDimension();

    Dimension getPeriodDimension();

    /**
     * 维度字段的取值过滤
     */
    QFilter getDimensionQFilter(String fieldName);

    /**
     * 数据表的字段编码：onlyMeasure 为 true 时只有度量，否则维度与度量
     */
    Set<String> getAllFields(boolean onlyMeasure);
}
