/*
 * Static helpers for the condition and formula editors. One builds a two-level field tree for an
 * entity; the other turns a null or blank condition JSON into the empty string.
 */
package kd.fi.psa.common.base.bservice;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

/**
 * 条件、公式编辑所用的字段树与条件 JSON
 */
public class FAFBasicBusinessServiceHelper {

    /**
     * 实体的字段树：根为实体，其下为所列字段（按字段编码、标题）
     */
    public static TreeNode buildDynamicPropertyTree(String entityNumber, Set<String> fields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // The root has an empty parent id and the entity number as its id. Each child uses the
        // entity number as parent id, linking it to the root. Missing captions fall back to the
        // entity number or field key, and children follow the set's iteration order.
        TreeNode root = new TreeNode("", entityNumber, type.getDisplayName() == null ? entityNumber : type.getDisplayName().getLocaleValue());
        for (String field : fields) {
            IDataEntityProperty property = type.findProperty(field);
            String caption = property == null || property.getDisplayName() == null ? field : property.getDisplayName().getLocaleValue();
            root.addChild(new TreeNode(entityNumber, field, caption));
        }
        return root;
    }

    /**
     * 已保存的条件 JSON；没有条件时为空串
     */
    public static String compatibilityJsonText(String json) {
        return StringUtils.isBlank(json) ? "" : json;
    }
}
