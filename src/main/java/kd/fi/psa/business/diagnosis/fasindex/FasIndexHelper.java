/*
 * Computes one index on demand. It loads the index definition, applies the dimension member
 * filters and comparison types, commits the calculation with a 20-minute timeout, and reads the
 * cached rows back as a DataSet. Value columns are renamed to index-specific aliases, while
 * dimension columns keep their names.
 */
package kd.fi.psa.business.diagnosis.fasindex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.business.base.fas.service.factory.FAFIndexServiceFactory;
import kd.fi.psa.common.base.fas.enums.FAFComparisonEnum;

/**
 * 指标的实时取数：按所给维度成员计算指标
 */
public class FasIndexHelper {

    private static final String ALGO_KEY = FasIndexHelper.class.getName();

    private static final String INDEX_PREFIX = "_index_";

    private static final int TIMEOUT_MINUTES = 20;

    /**
     * 计算结果每组维度成员一行：各维度列，本期值列名为 “_index_” + 指标编码，其他值类型再接 “_” + 值类型编码
     */
    public static DataSet queryFasIndexData(QueryFasIndexParam param) {
        FAFIndex fasIndex = FAFIndexDynamicObject.create(param.getFasIndexId()).getRoot();
        fasIndex.setParams(param.getDimFilters());
        fasIndex.setComparisonTypes(param.getComparisonTypes());
        // The commit result supplies both the row meta and the cache id of the computed rows.
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(fasIndex, TIMEOUT_MINUTES);
        RowMeta rowMeta = (RowMeta) commit.get("rowMeta");
        List<String> select = new ArrayList<>();
        for (Field field : rowMeta.getFields()) {
            String name = field.getName();
            // A column is a value column when its name is among the comparison types. For index
            // number R01, the C_00 code gives _index_R01, and another type code X gives
            // _index_R01_X.
            if (fasIndex.getComparisonTypes().contains(name)) {
                String alias = INDEX_PREFIX + fasIndex.getIndexNumber() + (FAFComparisonEnum.C_00.getCode().equals(name) ? "" : "_" + name);
                select.add(name + " as " + alias);
            } else {
                select.add(name);
            }
        }
        // Turns the cached rows into a DataSet under the algo key named after this class.
        DataSet dataSet = Algo.getCacheDataSet((String) commit.get("cacheId")).toDataSet(Algo.create(ALGO_KEY), false);
        return dataSet.select(select.toArray(new String[0]));
    }
}
