/*
 * Decides which dimensions and measures may be added to an analysis model. Selected records are
 * loaded and kept only if their system matches the constructor's systemId and, when asked, only if
 * they are not already in the model's entry rows. Set the entry collections before calling
 * setDimensions, setMeasures or the filter getters, because these read the entries at call time;
 * unset entries start empty. Accepted records accumulate in addDynamic across calls. The QFilter
 * getters express the same rule as a query.
 */
package kd.fi.psa.business.base.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分析模型可添加的维度、度量：同一分析体系，且不在模型分录中
 */
public class ModelFieldsValidator {

    private final Object systemId;
    private DynamicObjectCollection dimensionEntry = new DynamicObjectCollection();
    private DynamicObjectCollection measureEntry = new DynamicObjectCollection();
    /**
     * A LinkedHashMap keeps selection order; a pk accepted twice keeps its first position but
     * takes the later object.
     */
    private final Map<Object, DynamicObject> addDynamic = new LinkedHashMap<>();

    public ModelFieldsValidator(Object systemId) {
        this.systemId = systemId;
    }

    public void setDimensionEntry(DynamicObjectCollection dimensionEntry) {
        this.dimensionEntry = dimensionEntry;
    }

    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    /**
     * Gathers the pk of the record referenced by each row's field and skips rows whose reference
     * is empty; duplicates collapse in the set.
     */
    private static Set<Object> ids(DynamicObjectCollection entry, String field) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject row : entry) {
            if (row.getDynamicObject(field) != null) {
                ids.add(row.getDynamicObject(field).getPkValue());
            }
        }
        return ids;
    }

    /**
     * 选中的维度：skipExisting 时略去分录中已有的
     */
    public void setDimensions(List<Object> pks, boolean skipExisting) {
        // With skipExisting false an empty set is passed, so only the system check filters the
        // selection.
        add(pks, "psa_dimension", skipExisting ? ids(dimensionEntry, "dimension") : new HashSet<>());
    }

    public void setMeasures(List<Object> pks, boolean skipExisting) {
        add(pks, "psa_measure", skipExisting ? ids(measureEntry, "measure") : new HashSet<>());
    }

    private void add(List<Object> pks, String entity, Set<Object> existing) {
        // Loads all pks in one cached call; a pk with no record is absent from the map and is
        // skipped below.
        Map<Object, DynamicObject> loaded = BusinessDataServiceHelper.loadFromCache(pks.toArray(), entity);
        for (Object pk : pks) {
            DynamicObject obj = loaded.get(pk);
            if (obj != null && !existing.contains(obj.getPkValue()) && systemOf(obj)) {
                addDynamic.put(pk, obj);
            }
        }
    }

    private boolean systemOf(DynamicObject obj) {
        DynamicObject system = obj.getDynamicObject("system");
        // Compares string forms, so a Long pk and a String systemId with the same digits match,
        // e.g. 100L and "100".
        return system != null && String.valueOf(system.getPkValue()).equals(String.valueOf(systemId));
    }

    public Map<Object, DynamicObject> getAddDynamic() {
        return addDynamic;
    }

    public Collection<QFilter> getDimensionQFilters() {
        return filters(ids(dimensionEntry, "dimension"));
    }

    public Collection<QFilter> getMeasureQFilters() {
        return filters(ids(measureEntry, "measure"));
    }

    private Collection<QFilter> filters(Set<Object> existing) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("system", "=", systemId));
        // No in-list is added when the entry is empty, so the filter list is then just the system
        // condition.
        if (!existing.isEmpty()) {
            filters.add(new QFilter("id", "not in", existing));
        }
        return filters;
    }
}
