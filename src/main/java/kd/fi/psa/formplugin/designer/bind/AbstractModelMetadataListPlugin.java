/*
 * Resolves the analysis model that backs a list view and caches it for subclasses. getModelId
 * reads the page cache key "cache_modelid" first; if that is blank it looks the model up by the
 * list's bill form id and stores the id there. getModelBusinessDynamic builds the model object
 * from that id once per plugin instance.
 */
package kd.fi.psa.formplugin.designer.bind;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

public class AbstractModelMetadataListPlugin extends AbstractListPlugin {

    /**
     * Null until first requested, then reused for the life of this plugin instance.
     */
    private ModelBusinessDynamic modelBusinessDynamic;

    protected ModelBusinessDynamic getModelBusinessDynamic(){

        if(this.modelBusinessDynamic == null){
            this.modelBusinessDynamic = ModelBusinessDynamic.create(getModelId());
        }
        return modelBusinessDynamic;
    }

    protected Long getModelId(){
        try{
            // The page cache is checked first so the form-id lookup runs only once per page.
            String cacheModelid = this.getPageCache().get("cache_modelid");
            if(StringUtils.isNotBlank(cacheModelid)){
                return Long.valueOf(cacheModelid);
            }
            String billFormId = ((IListView)getView()).getBillFormId();
            // If no model is found, modelId.toString() below throws, and the catch turns that into
            // a KDBizException.
            Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
            //暂存modelId
            this.getPageCache().put("cache_modelid",modelId.toString());
            return modelId;
        }
        catch (Exception ex){
            // Every failure, including an unparsable cached value, becomes a KDBizException that
            // carries only the original message text.
            throw new KDBizException(String.format("throw exception: %s ,modelId not find." , ex.getMessage()));
        }
    }


}
