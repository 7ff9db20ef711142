/*
 * Drives the form for one joint-query configuration record. The datasource picker only offers BCM
 * datasources. Choosing a datasource sets the account and template types, stores the datasource's
 * system id in the page cache under "model" and clears account and template. The account and
 * template pickers are then filtered by that cached model, and they are blocked while no model has
 * been cached.
 */
package kd.fi.psa.formplugin.anls.jointquery;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.fi.psa.business.helper.anls.JointQueryConfigHelper;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;

public class JointQueryConfigPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // One plugin instance handles the F7 event for all three fields, and beforeF7Select tells
        // them apart by control key.
        super.registerListener(e);
        ((BasedataEdit) this.getControl("account")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("template")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("datasource")).addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "datasource":
                DynamicObject dy = (DynamicObject) newValue;
                if (Objects.isNull(dy)) {
                    // Clearing the datasource clears account and template and removes the cached
                    // "model".
                    this.getView().getPageCache().remove("model");
                    clearData("account","template");
                    break;
                }
                // The loaded datasource's datasource_type picks a pair from entityMap. The key is
                // written to accounttype and the value to templatetype.
                Pair<String,String> entityPair = JointQueryConfigHelper.entityMap.
                        get(FAFDataSourceConfigHelper.loadData(dy.getLong("id")).getString("datasource_type"));
                // With no matching pair, the types and the cached model stay unchanged, but
                // account and template are still cleared below.
                if (Objects.nonNull(entityPair)) {
                    //模型id，科目id，模板id需要匹配，先匹配模型
                    this.getModel().setValue("accounttype", entityPair.getKey());
                    this.getModel().setValue("templatetype", entityPair.getValue());
                    this.getView().getPageCache().put( "model",
                            FAFDataSourceConfigHelper.querySystemId(dy.getLong("id")));
                }
                // Earlier account and template choices may belong to a different model, so they
                // are reset on every datasource change.
                clearData("account","template");
                break;
            default:
                break;
        }
    }

    private void clearData(String... params) {
        for (String param : params) {
            this.getModel().setValue(param, null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        if ("datasource".equals(key)) {
            e.getCustomQFilters().add(new QFilter("datasource_type", "=",
                    OlapFromServiceEnum.BCM.getDatasourcecode()));
            return;
        }

        // This value is written only by propertyChanged, so picking account or template before any
        // datasource shows a tip and cancels.
        String modelIdStr = this.getView().getPageCache().get("model");
        if (StringUtils.isBlank(modelIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
                    "JointQuery_MSG", "fi-psa-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }

        // The cached string is parsed with Long.valueOf and limits account and template choices to
        // that model.
        e.getCustomQFilters().add(new QFilter("model.id", "=", Long.valueOf(modelIdStr)));
        if ("account".equals(key)) {
            // Accounts are limited to storagetype 1, 2, 4 or 5, and templates below to status "1".
            e.getCustomQFilters().add(new QFilter("storagetype", "in",
                    new HashSet<>(Arrays.asList("1", "2", "4", "5"))));
        }

        if ("template".equals(key)) {
            e.getCustomQFilters().add(new QFilter("status", "=", "1"));
        }

    }
}
