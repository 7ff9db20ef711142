package kd.fi.psa.common.base.model.anasystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析体系的维度（psa_dimension）
 */
public class Dimension {

    private final DynamicObject dimension;

    public Dimension(Long pkId) {
        dimension = BusinessDataServiceHelper.loadSingleFromCache(pkId, "psa_dimension");
        if (dimension == null) {
            throw new KDBizException("dimension not found: " + pkId);
        }
    }

    /**
     * 维度来源中属于本维度的数据：来源按类型字段(typefield)区分时取其值为本维度分组(group)的数据，否则不限
     */
    public QFilter buildDimensionTypeQFilter() {
        String typeField = dimension.getString("typefield");
        if (StringUtils.isBlank(typeField)) {
            return QFilter.of("1=1");
        }
        return new QFilter(typeField, "=", dimension.getLong("group"));
    }
}
