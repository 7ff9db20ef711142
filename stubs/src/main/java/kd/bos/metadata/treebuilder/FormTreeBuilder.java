/* Stand-in for the host platform: builds the filter-grid columns of an entity's fields. */
package kd.bos.metadata.treebuilder;

import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType type, FilterFieldBuildOption option) {
        return new EntityTypeUtil().getFilterColumns(type);
    }
}
