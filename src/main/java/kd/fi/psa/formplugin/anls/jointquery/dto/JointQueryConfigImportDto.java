/*
 * Holds the lookups that an import of joint query configuration needs for one datasource, all
 * filled in a single call to initByDatasource. That method reads the record's id, its model id and
 * its type. It then asks JointQueryConfigHelper for the account and template entity names and the
 * template map. The import type decides which view of the existing accounts is loaded: bare ids,
 * or full records. Once initialization is done, the template map and both existing-account
 * collections are never null. The accounts map is filled only through its setter.
 */
package kd.fi.psa.formplugin.anls.jointquery.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.util.Pair;
import kd.fi.psa.business.helper.anls.JointQueryConfigHelper;
import kd.fi.psa.common.enums.ImportOperateTypeEnum;

public class JointQueryConfigImportDto {

    private Long datasourceId;

    private String modelType;

    private String accountType;

    private String templateType;

    private Long modelId;

    private Map<String, Long> templates;

    /**
     * Never filled by initByDatasource; it stays null until setAccounts is called.
     */
    private Map<String, Long> accounts;

    private Set<Long> existAccountIds;

    private Map<Long, DynamicObject> existAccounts;

    /**
     * The record must carry id, paramsrc_tag and datasource_type, and the type must be a key of
     * JointQueryConfigHelper.entityMap. If the key is absent, the lookup yields null and the Pair
     * cast and getKey throw.
     */
    public void initByDatasource(DynamicObject dy, ImportOperateTypeEnum importType){
        this.datasourceId = dy.getLong("id");
        String paramsrcTag = dy.getString("paramsrc_tag");
        // A blank tag leaves modelId null, and that null is still passed to getTemplates below.
        if(StringUtils.isNotBlank(paramsrcTag)){
            // The tag is parsed as a JSON object, and its "system" entry becomes the model id.
            JSONObject obj = (JSONObject) JSONObject.parse(dy.getString("paramsrc_tag"));
            this.modelId = obj.getLong("system");
        }
        this.modelType = dy.getString("datasource_type");
        // The Pair's key is the account entity name and its value is the template entity name.
        this.accountType = (String) ((Pair) JointQueryConfigHelper.entityMap.get(modelType)).getKey();
        this.templateType = (String) ((Pair) JointQueryConfigHelper.entityMap.get(modelType)).getValue();
        this.templates = JointQueryConfigHelper.getTemplates(modelType,modelId);
        // Defaulted to an empty map so callers can look up template names without null checks.
        if(this.templates == null){
            this.templates = new HashMap<>(16);
        }
        // A NEW import only needs to know which account ids already exist. Every other import type
        // loads the existing records, keyed by id.
        if(ImportOperateTypeEnum.NEW == importType){
            this.existAccountIds = JointQueryConfigHelper.queryAccountIds(datasourceId);
        } else{
            this.existAccounts = JointQueryConfigHelper.queryAccounts(datasourceId);
        }
        // Whichever branch did not run leaves its collection null. These guards give that
        // collection an empty default, so both are non-null for any import type.
        if(this.existAccountIds == null){
            this.existAccountIds = new HashSet<>(16);
        }
        if(this.existAccounts == null){
            this.existAccounts = new HashMap<>(16);
        }
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Map<String, Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Map<String, Long> templates) {
        this.templates = templates;
    }

    public Map<String, Long> getAccounts() {
        return accounts;
    }

    public void setAccounts(Map<String, Long> accounts) {
        this.accounts = accounts;
    }

    public Set<Long> getExistAccountIds() {
        return existAccountIds;
    }

    public void setExistAccountIds(Set<Long> existAccountIds) {
        this.existAccountIds = existAccountIds;
    }

    public Map<Long, DynamicObject> getExistAccounts() {
        return existAccounts;
    }

    public void setExistAccounts(Map<Long, DynamicObject> existAccounts) {
        this.existAccounts = existAccounts;
    }
}
