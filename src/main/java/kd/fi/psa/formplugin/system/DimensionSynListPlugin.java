/*
 * Handles the list of psa_dim_vector_config records: it starts a vector sync for one row, opens
 * the sync log list, and writes log records before a delete. beforeDoOperation dispatches on the
 * operation key. synvector decides whether a schema must be created first; addDimensionSchemaVec
 * then runs the batch add under a fresh relevance key and saves the config together with its log
 * in a new transaction. Rows in psa_dim_vector_synlog are tied to a config by a text dimensionid
 * and to one sync run by relevance. Exceptions in the operation handlers are rethrown through
 * PluginExceptionHelper.
 */
package kd.fi.psa.formplugin.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.vector.VectorSchemaHelper;
import kd.fi.psa.business.base.vector.processor.AgentDimensionVectorProcessor;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

public class DimensionSynListPlugin extends AbstractListPlugin {


    private static final Log log = LogFactory.getLog(DimensionSynListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        IFormView view = this.getView();
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedData = control.getSelectedRows();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        try {
            if ("synvector".equals(operateKey)) {

                // Sync works on a single config, so selecting no row or more than one row cancels
                // the operation with a tip.
                if (listSelectedData.size() != 1) {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。", "DimensionSynListPlugin_0", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

                // The full config is loaded, because the sync helpers read schemanumber,
                // relevance, vectorid and the other fields copied into the log.
                DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "psa_dim_vector_config");

                boolean execFlag = this.synvector(dimensionDy);

                // The helpers show their own tip before returning false, so here the operation is
                // only cancelled.
                if (!execFlag) {
                    args.setCancel(true);
                    return;
                }

                view.updateView();
                view.showSuccessNotification(ResManager.loadKDString("维度信息开始同步。", "DimensionSynListPlugin_1", "fi-psa-formplugin", new Object[0]));

            } else if ("querysynlog".equals(operateKey)) {

                if (listSelectedData.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。", "DimensionSynListPlugin_0", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // With no row selected the log list opens unfiltered; with one row it is limited
                // to that config.
                if (listSelectedData.size() > 0) {
                    ListSelectedRow listSelectedRow = listSelectedData.get(0);
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    querysynlog(primaryKeyValue);
                } else {
                    querysynlog(null);
                }
            } else if ("delete".equals(operateKey)) {
                // Log records for every selected config must be saved before the delete may go on;
                // if saving fails, the delete is cancelled.
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("psa_dim_vector_config", "id,fieldtype,fieldproperty,vectorid,schemanumber", new QFilter[]{qFilter});
                boolean execFlag = this.tbldel(dynamicObjects);
                if (!execFlag) {
                    view.showTipNotification(ResManager.loadKDString("删除失败。", "DimensionSynListPlugin_2", "fi-psa-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        try {
            // Only delete_vector is handled here, and the list refreshes only when the operation
            // reports success.
            if ("delete_vector".equals(operateKey)) {
                boolean success = args.getOperationResult().isSuccess();
                if (success) {
                    view.updateView();
                    view.showSuccessNotification(ResManager.loadKDString("成功删除向量库。", "DimensionSynListPlugin_7", "fi-psa-formplugin", new Object[0]));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Builds one log entry per config row. All entries get status "B" and share one timestamp, and
     * ids are stored as text, so a vectorid of 5 is stored as "5". An empty collection saves an
     * empty array and returns true.
     */
    private boolean tbldel(DynamicObjectCollection dynamicObjects) {
        Date date = new Date();
        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        for (DynamicObject dimension : dynamicObjects) {
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("psa_dim_vector_synlog");
            logDy.set("fieldtype", dimension.getString("fieldtype"));
            logDy.set("fieldproperty", dimension.getString("fieldproperty"));
            logDy.set("schemanumber", dimension.getString("schemanumber"));
            logDy.set("synstatus", "B");
            logDy.set("createtime", date);
            logDy.set("vector", String.valueOf(dimension.getLong("vectorid")));
            logDy.set("dimensionid", String.valueOf(dimension.getLong("id")));
            dynamicObjectList.add(logDy);
        }
        // The save runs in a new transaction, so it commits apart from the delete. The inner catch
        // marks a rollback before rethrowing so closing the handle discards the save; the outer
        // catch logs the error and turns it into false.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        } catch (Exception e) {
            log.error("deleteDimensionVector error ", e);
            return false;
        }
        return true;
    }

    /**
     * The dimensionid custom parameter is passed even when it is null.
     */
    private void querysynlog(Object primaryKeyValue) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("psa_dim_vector_synlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("dimensionid", primaryKeyValue);
        if (Objects.nonNull(primaryKeyValue)) {
            ListFilterParameter filter = new ListFilterParameter();
            // The key is compared as a string because log entries store dimensionid as text; a key
            // of 123L becomes "123".
            filter.setFilter(new QFilter("dimensionid", "=", primaryKeyValue.toString()));
            showParameter.setListFilterParameter(filter);
        }
        this.getView().showForm(showParameter);
    }

    private boolean synvector(DynamicObject dimensionDy) {
        String schemaNumber = dimensionDy.getString("schemanumber");

        boolean execFlag = false;
        // A config that already has a schema number goes straight to adding knowledge. An empty
        // one first gets a schema created.
        if (StringUtils.isNotEmpty(schemaNumber)) {
            execFlag = addDimensionSchemaVec(dimensionDy);
        } else {
            execFlag = addDimensionSchemaVector(dimensionDy);
        }

        return execFlag;
    }

    private boolean addDimensionSchemaVector(DynamicObject dimensionDy) {
        AgentDimensionVectorProcessor vectorProcessor = new AgentDimensionVectorProcessor();
        String schemaNumber = vectorProcessor.createSchema(dimensionDy).getSchemaNumber();
        // An empty schema number from createSchema is treated as a failure, so no knowledge is
        // added.
        if (StringUtils.isEmpty(schemaNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("创建知识库失败。", "DimensionSynListPlugin_3", "fi-psa-formplugin", new Object[0]));
            return false;
        }
        return this.addDimensionSchemaVec(dimensionDy);

    }

    private boolean addDimensionSchemaVec(DynamicObject dy) {

        // The config's stored relevance finds the log of its previous run. While that log still
        // has status "A" a new run is refused. A config with no relevance skips this check.
        String relevance = dy.getString("relevance");
        if (StringUtils.isNotEmpty(relevance)) {
            QFilter filter = new QFilter("relevance", "=", relevance);
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle("psa_dim_vector_synlog", "id,fieldtype,fieldproperty,synstatus,createtime,vector,dimensionid,schemanumber,fieldnumber", filter.toArray());
            if (Objects.nonNull(logDy)) {
                if ("A".equals(logDy.getString("synstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("维度配置同步中，请稍后再试。", "DimensionSynListPlugin_5", "fi-psa-formplugin", new Object[0]));
                    return false;
                }
            }
        }

        // Each run gets a new key: the first 20 characters of a random UUID string, hyphens
        // included, such as "123e4567-e89b-12d3-a". The log is reloaded below by this key with no
        // null check, so the code relies on execBatchAddKnowledge having created that log entry.
        String newRelevance = UUID.randomUUID().toString().substring(0, 20);
        String result = VectorSchemaHelper.execBatchAddKnowledge(dy, newRelevance);
        // "true" means success. "false" shows the generic failure tip. Any other text is shown as
        // the message itself.
        if (!"true".equals(result)) {
            if ("false".equals(result)) {
                this.getView().showTipNotification(ResManager.loadKDString("维度配置同步失败。", "DimensionSynListPlugin_4", "fi-psa-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(result);
            }

            return false;
        }

        Date date = new Date();
        // The config gets "B" and the log gets "A", but a synnum of zero or less sets both to "C".
        // One timestamp is shared by modifytime, syntime and the log's createtime.
        dy.set("synstatus", "B");
        dy.set("modifytime", date);
        dy.set("syntime", date);
        //log
        QFilter filter = new QFilter("relevance", "=", newRelevance);
        DynamicObject logDy = BusinessDataServiceHelper.loadSingle("psa_dim_vector_synlog", "id,fieldtype,fieldproperty,synstatus,createtime,vector,dimensionid,schemanumber,fieldnumber,synnum", filter.toArray());
        logDy.set("fieldtype", dy.getString("fieldtype"));
        logDy.set("fieldproperty", dy.getString("fieldproperty"));
        logDy.set("synstatus", "A");
        int synnum = logDy.getInt("synnum");
        if (synnum <= 0) {
            logDy.set("synstatus", "C");
            dy.set("synstatus", "C");
        }
        logDy.set("createtime", date);
        logDy.set("vector", String.valueOf(dy.getLong("vectorid")));
        logDy.set("dimensionid", String.valueOf(dy.getLong("id")));
        logDy.set("schemanumber", dy.getString("schemanumber"));
        logDy.set("fieldnumber", dy.getString("fieldnumber"));

        // Log and config are saved in one new transaction, so either both are written or, after
        // rollback, neither. The error is only logged, so the caller cancels without a message.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{logDy});
                SaveServiceHelper.update(dy);
            } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
                h.markRollback();
                return false;
            }
        }
        return true;
    }

}
