/*
 * Builds the member permission report as an in-memory data set. queryDataSet loads every scheme of
 * the chosen system. For each permission object row that passes the type and id filters, it emits
 * one row per scope row that accept lets through, so two objects and three accepted scopes give
 * six rows. The scope text is the stored text, or, when codes are shown for a base-data dimension,
 * rebuilt from the member records.
 */
package kd.fi.psa.business.base.bservice.perm.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.bservice.perm.service.dto.DimMemPermRptParam;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.bservice.perm.PermRptFieldMultiLang;
import kd.fi.psa.common.base.common.FAFUtils;

/**
 * 维度成员权限视图：体系下的权限方案，按权限对象、维度成员范围展开为行
 */
public class RptDimMemPermissionServiceImpl {

    /**
     * Report columns; the first, the scheme id, is a long and the rest are strings, in the same
     * order as the values appended per row.
     */
    private static final String[] FIELDS = {"id", PermRptFieldMultiLang.schema.getCode(), PermRptFieldMultiLang.schema.getNameCode(),
            PermRptFieldMultiLang.permobjecttype.getCode(), PermRptFieldMultiLang.permobject.getCode(), PermRptFieldMultiLang.permobject.getNameCode(),
            PermRptFieldMultiLang.dimension.getCode(), PermRptFieldMultiLang.dimension.getNameCode(),
            PermRptFieldMultiLang.datapermtype.getCode(), PermRptFieldMultiLang.permissiontype.getCode(), PermRptFieldMultiLang.datascope.getCode()};

    private final DimMemPermRptParam param;

    public RptDimMemPermissionServiceImpl(DimMemPermRptParam param) {
        this.param = param;
    }

    public DataSet queryDataSet() {
        Field[] fields = new Field[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            fields[i] = new Field(FIELDS[i], i == 0 ? DataType.LongType : DataType.StringType);
        }
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(fields));
        QFilter filter = new QFilter("system", "=", param.getSysPk());
        // Computed once before the loop; null means no id filter.
        Set<Object> objectIds = getPermObjectIds();
        for (DynamicObject scheme : BusinessDataServiceHelper.load("psa_dimmemberperm", "", filter.toArray())) {
            for (DynamicObject object : scheme.getDynamicObjectCollection("permobjectentity")) {
                if (param.getPermobjecttype() != null && !param.getPermobjecttype().isEmpty()
                        && !param.getPermobjecttype().equals(object.getString("permobjecttype"))) {
                    continue;
                }
                // Both sides go through FAFUtils.toLongPkvalue, so the selected keys and the row's
                // object id are compared in the same form.
                if (objectIds != null && !objectIds.contains(FAFUtils.toLongPkvalue(object.get("permobjectid")))) {
                    continue;
                }
                for (DynamicObject scope : scheme.getDynamicObjectCollection("memberscopeentity")) {
                    DynamicObject dimension = scope.getDynamicObject("dimension");
                    if (dimension == null || !accept(scope, dimension)) {
                        continue;
                    }
                    builder.append(new Object[]{scheme.getPkValue(), scheme.getString("number"), scheme.getString("name"),
                            object.getString("permobjecttype"), object.getString("objectnumber"), object.getString("objectname"),
                            dimension.getString("number"), dimension.getString("name"),
                            scope.getString("datapermtype"), scope.getString("permissiontype"), getScopeText(scope, dimension)});
                }
            }
        }
        return builder.build();
    }

    /**
     * 所选权限对象的主键，未选为 null（不限）
     */
    private Set<Object> getPermObjectIds() {
        // A null or empty selection turns the filter off rather than matching nothing.
        if (param.getPermobjectidCollection() == null || param.getPermobjectidCollection().isEmpty()) {
            return null;
        }
        return param.getPermobjectidCollection().stream().map(o -> (Object) FAFUtils.toLongPkvalue(o)).collect(Collectors.toSet());
    }

    private boolean accept(DynamicObject scope, DynamicObject dimension) {
        // A non-null dimension set must contain the key, so an empty set rejects every row. Blank
        // type filters are ignored. A non-empty member set, looked up by String.valueOf of the
        // dimension key, keeps the row only if it shares an id with the scope list. For example,
        // members {"7"} and datascopev_tag "3, 7" pass, because split trims each id.
        if (param.getDimensions() != null && !param.getDimensions().contains(dimension.getPkValue())) {
            return false;
        }
        if (isNotBlank(param.getDatapermtype()) && !param.getDatapermtype().equals(scope.getString("datapermtype"))) {
            return false;
        }
        if (isNotBlank(param.getPermissiontype()) && !param.getPermissiontype().equals(scope.getString("permissiontype"))) {
            return false;
        }
        Map<String, Set<String>> memberMap = param.getDimMemberMap();
        Set<String> members = memberMap == null ? null : memberMap.get(String.valueOf(dimension.getPkValue()));
        if (members != null && !members.isEmpty()) {
            return split(scope.getString("datascopev_tag")).stream().anyMatch(members::contains);
        }
        return true;
    }

    /**
     * 成员范围的显示文本；显示编码时，基础资料维度的成员显示为“编码 名称”
     */
    private String getScopeText(DynamicObject scope, DynamicObject dimension) {
        String text = scope.getString("datascope");
        List<String> ids = split(scope.getString("datascopev_tag"));
        // The stored text is kept when codes are off or the scope lists no member ids.
        if (!param.isShowNumber() || ids.isEmpty()) {
            return text;
        }
        Dimension dim = Dimension.create(dimension.getPkValue());
        if (!dim.getDimensiontype().isDataBaseType()) {
            return text;
        }
        List<Long> pks = ids.stream().map(FAFUtils::toLongPkvalue).collect(Collectors.toList());
        Map<Object, String> names = new LinkedHashMap<>();
        for (DynamicObject member : QueryServiceHelper.query(dim.getBaseEntityNumber(), "id,number,name",
                new QFilter("id", "in", pks).toArray())) {
            names.put(member.get("id"), member.getString("number") + " " + member.getString("name"));
        }
        List<String> shown = new ArrayList<>();
        // Output follows the id order of the scope text, not the query order. Ids with no matching
        // record are dropped, so the text can be shorter than the list or empty.
        for (Long pk : pks) {
            if (names.containsKey(pk)) {
                shown.add(names.get(pk));
            }
        }
        return String.join(",", shown);
    }

    /**
     * Splits a comma list, trims each piece, and drops empty pieces and duplicates while keeping
     * first order; for example, " 3,,5,3" gives [3, 5], and null gives an empty list.
     */
    private static List<String> split(String text) {
        if (text == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(new LinkedHashSet<>(Arrays.stream(text.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList())));
    }

    /**
     * Null, empty or whitespace-only text counts as blank.
     */
    private static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
