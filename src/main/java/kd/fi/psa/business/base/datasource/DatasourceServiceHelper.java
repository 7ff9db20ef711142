/*
 * Links dimension member selection with the OLAP member service. loadDimensionMembers asks the BCM
 * service for all members of one dimension of a model, and buildMemberFetchScope turns the member
 * rows a user picked into a DimensionFetchScope for that dimension.
 */
package kd.fi.psa.business.base.datasource;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.business.base.datasource.dto.DimensionFetchScope;
import kd.fi.psa.business.base.datasource.dto.LoadMemberDTO;
import kd.fi.psa.business.base.datasource.dto.MemberScope;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;
import kd.fi.psa.common.base.olap.driver.RequestFactoryBuilder;

/**
 * 合并数据源的成员与取数范围
 */
public class DatasourceServiceHelper {

    public static Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(LoadMemberDTO dto) {
        // The callback fills the request with the model as module id and the dimension code, then
        // returns it.
        return RequestFactoryBuilder.getAllMemberOfDim(OlapFromServiceEnum.BCM, p -> {
            p.setModuleId(dto.getModelId());
            p.setDimNumber(dto.getDimNumber());
            return p;
        });
    }

    /**
     * 由所选成员行（number、name、scope、id、parent）构建取数范围
     */
    public static DimensionFetchScope buildMemberFetchScope(LoadMemberDTO dto, DynamicObjectCollection rows) {
        DimensionFetchScope fetchScope = new DimensionFetchScope();
        fetchScope.setDimNumber(dto.getDimNumber());
        for (DynamicObject row : rows) {
            MemberScope member = new MemberScope();
            // Each row becomes one member, in input order, with id and parent read as longs.
            member.setId(row.getLong("id"));
            member.setParent(row.getLong("parent"));
            member.setNumber(row.getString("number"));
            member.setName(row.getString("name"));
            member.setScope(row.getString("scope"));
            // Rows are added as they come; duplicates are not merged.
            fetchScope.getMembers().add(member);
        }
        return fetchScope;
    }
}
