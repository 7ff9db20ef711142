/*
 * Creates request parameters for the multidimensional service, optionally taking the model id from
 * a JSON setting.
 */
package kd.fi.psa.common.base.olap.driver;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;

/**
 * 构建多维服务请求参数
 */
public class ParamBuilder {

    public static OlapRequestParam getParam(OlapFromServiceEnum serviceEnum) {
        return new OlapRequestParam();
    }

    /**
     * 由数据源参数设置（paramsrc_tag）构建：模型取其体系(system)
     */
    public static OlapRequestParam getParam(OlapFromServiceEnum serviceEnum, String paramSetting) {
        OlapRequestParam param = getParam(serviceEnum);
        Map<?, ?> setting = SerializationUtils.fromJsonString(paramSetting, Map.class);
        Object system = setting.get("system");
        // E.g. {"system":123} and {"system":"123"} both give 123 through the string form. An
        // absent key gives null, and non-numeric text throws NumberFormatException.
        param.setModuleId(system == null ? null : Long.valueOf(String.valueOf(system)));
        return param;
    }
}
