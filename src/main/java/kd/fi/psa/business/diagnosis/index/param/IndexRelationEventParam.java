/*
 * Mutable, serializable request parameter carrying the relation formula and the ids of indexes
 * already placed on the tree.
 */
package kd.fi.psa.business.diagnosis.index.param;

import java.util.Set;

/**
 * 指标关系：公式与树上已使用的指标
 */
public class IndexRelationEventParam extends EventParam {

    private static final long serialVersionUID = 1L;

    private String indexFormula;

    /**
     * The ids are strings, and the set is stored as given, so it must be a serializable Set.
     */
    private Set<String> useIndexIds;

    public String getIndexFormula() {
        return indexFormula;
    }

    public void setIndexFormula(String indexFormula) {
        this.indexFormula = indexFormula;
    }

    public Set<String> getUseIndexIds() {
        return useIndexIds;
    }

    public void setUseIndexIds(Set<String> useIndexIds) {
        this.useIndexIds = useIndexIds;
    }
}
