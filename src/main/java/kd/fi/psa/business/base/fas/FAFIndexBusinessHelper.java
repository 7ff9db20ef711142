package kd.fi.psa.business.base.fas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.psa.business.base.bservice.system.Dimension;

/**
 * 指标取数所用的维度过滤
 */
public class FAFIndexBusinessHelper {

    /**
     * 维度成员可选范围的过滤（如辅助资料限于其类别），无则为 null
     */
    public static QFilter getQFilterByDimension(DynamicObject dimension) {
        return Dimension.create(dimension.getPkValue()).getOriginQFilter(true);
    }
}
