/*
 * Fetches dimensions and members from the multidimensional model service of an epm app chosen by
 * the service enum's code. Each method starts from an empty request from ParamBuilder and lets the
 * caller's function fill it. It then calls one service method and converts each returned row to a
 * typed bean by a JSON round trip. Results are keyed by number in returned order.
 */
package kd.fi.psa.common.base.olap.driver;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimMemberMetaInfo;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;

/**
 * 调用预算、合并的多维模型服务，取维度与成员
 */
public class RequestFactoryBuilder {

    private static final String SERVICE = "OlapModelService";

    /**
     * 模型的全部维度，按维度编码
     */
    public static Map<String, OlapServerDimemsionMetaInfo> getAllDim(OlapFromServiceEnum serviceEnum,
                                                                     Function<OlapRequestParam, OlapRequestParam> function) {
        OlapRequestParam param = function.apply(ParamBuilder.getParam(serviceEnum));
        // Only the model id is sent, and the dimension list of that model comes back.
        List<?> rows = DispatchServiceHelper.invokeBizService("epm", serviceEnum.getCode(), SERVICE, "getDimensions", param.getModuleId());
        Map<String, OlapServerDimemsionMetaInfo> dims = new LinkedHashMap<>();
        for (Object row : rows) {
            OlapServerDimemsionMetaInfo dim = JSON.parseObject(JSON.toJSONString(row), OlapServerDimemsionMetaInfo.class);
            // Rows sharing a number keep the first position but take the later bean.
            dims.put(dim.getNumber(), dim);
        }
        return dims;
    }

    public static OlapServerDimemsionMetaInfo getDimensioin(OlapFromServiceEnum serviceEnum,
                                                           Function<OlapRequestParam, OlapRequestParam> function) {
        OlapRequestParam param = function.apply(ParamBuilder.getParam(serviceEnum));
        // The caller's function runs once, because getAllDim receives a function that returns the
        // already built param. An absent dimension number gives null.
        return getAllDim(serviceEnum, p -> param).get(param.getDimNumber());
    }

    /**
     * 维度的全部成员（含维度本身对应的根成员），按成员编码
     */
    public static Map<String, OlapServerDimMemberMetaInfo> getAllMemberOfDim(OlapFromServiceEnum serviceEnum,
                                                                             Function<OlapRequestParam, OlapRequestParam> function) {
        OlapRequestParam param = function.apply(ParamBuilder.getParam(serviceEnum));
        // Sends the model id and the dimension number, so the function must set both.
        List<?> rows = DispatchServiceHelper.invokeBizService("epm", serviceEnum.getCode(), SERVICE, "getMembers",
            param.getModuleId(), param.getDimNumber());
        Map<String, OlapServerDimMemberMetaInfo> members = new LinkedHashMap<>();
        for (Object row : rows) {
            OlapServerDimMemberMetaInfo member = JSON.parseObject(JSON.toJSONString(row), OlapServerDimMemberMetaInfo.class);
            members.put(member.getNumber(), member);
        }
        return members;
    }
}
