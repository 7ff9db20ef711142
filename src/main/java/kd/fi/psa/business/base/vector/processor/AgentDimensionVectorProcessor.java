/*
 * Creates a knowledge base for one dimension vector config, named after the config's trimmed
 * fieldproperty.
 */
package kd.fi.psa.business.base.vector.processor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.dto.CreateSchemaResult;

/**
 * 维度向量配置的知识库：以配置的来源名称创建，并记在配置的 schemanumber 上
 */
public class AgentDimensionVectorProcessor {

    public CreateSchemaResult createSchema(DynamicObject config) {
        String schemaNumber = VectorSchemaHelper.createSchema(config.getString("fieldproperty").trim());
        // The config changes in memory only when a number comes back; a failed create leaves any
        // earlier schemanumber untouched, while the result still carries the empty number.
        if (StringUtils.isNotEmpty(schemaNumber)) {
            config.set("schemanumber", schemaNumber);
        }
        return new CreateSchemaResult(schemaNumber);
    }
}
