/*
 * Drives the task-management detail form. After data binding it shows the "fetchcount" field only
 * for tasks whose type equals the SYNC code. It turns the "taskname" cell of the "entryentity"
 * sub-task grid into a link that opens the AlgoX job detail page for that sub-task.
 * registerListener must attach the grid listener, or hyperLinkClick never fires.
 */
package kd.fi.psa.formplugin.bservice.task;

import java.util.EventObject;

import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.management.enums.TaskTypeEnum;

/**
 * 异步任务管理form 插件
 *
 */
public class TaskManagementFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Any task type other than the SYNC code, including an empty one, hides the field.
        this.getView().setVisible(TaskTypeEnum.SYNC.getCode().equals(dataEntity.getString("tasktype")), new String[]{"fetchcount"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // The event's row index picks the clicked sub-task row from the entry collection.
        DynamicObject subTaskDy = (DynamicObject)this.getModel().getEntryEntity("entryentity").get(hyperLinkClickEvent.getRowIndex());
        if ("taskname".equals(fieldName)) {
            String jobId = subTaskDy.getString("subtaskalgoid");
            // When the sub-task has no stored AlgoX id, the job is looked up in cbs_algox_jobinst,
            // whose jobname equals the sub-task's uuid.
            if (StringUtils.isBlank(jobId)) {
                // 从algox_jobinst 在查询一次拿jobid
                String uuid = subTaskDy.getString("subtaskuuid");
                if (StringUtils.isNotBlank(uuid)) {
                    QFilter qFilter = new QFilter("jobname", "=", uuid);
                    DynamicObject jobDy = (DynamicObject) QueryServiceHelper.queryOne("cbs_algox_jobinst", "jobid", qFilter.toArray());
                    if (jobDy != null) {
                        jobId = jobDy.getString("jobid");
                    }
                }
            }

            if (StringUtils.isNotBlank(jobId)) {
                // A job id can still be known after the job has been purged, so its existence is
                // checked before the detail URL is built.
                boolean exists = JobClientFactory.get().checkJobExists(jobId);
                if (exists) {
                    this.getView().openUrl(AlgoXJobMonitorFactory.getAlgoXJobMonitor().getJobDetailUrl(jobId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该任务的详情信息已被清除。","FAFTaskManagementFormPlugin_0", "fi-psa-formplugin"));
                }
            } else {
                // This notice is shown when neither the stored id nor the uuid lookup gave a job
                // id.
                this.getView().showTipNotification(ResManager.loadKDString("该计算任务不是algox任务，暂不支持跳转查看计算任务详情。", "FAFTaskManagementFormPlugin_1", "fi-psa-formplugin"));
            }
        }
    }
}
