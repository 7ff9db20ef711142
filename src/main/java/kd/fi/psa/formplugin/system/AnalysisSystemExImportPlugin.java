/*
 * Adds analysis-system import and export to a list page. An upload from the toolbarap toolbar is
 * first checked against the PSA_SYSIMPORT permission. The file is then parsed and saved through
 * AnalysisSystemImportParser, and afterUpload refreshes the list. The sysexport operation builds a
 * file for one selected row and stores it in the temporary file cache. It records the export
 * permission in a distributed cache keyed by the temp file id, then starts the download.
 * getExportBuilder is protected, so a subclass can supply a different builder.
 */
package kd.fi.psa.formplugin.system;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.UrlUtil;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.psa.business.base.export.sys.AnalysisSystemExportBuilder;
import kd.fi.psa.business.base.export.sys.AnalysisSystemImportParser;
import kd.fi.psa.common.enums.AnlsSysPermEnum;

/**
 * 分析体系导入导出
 */
public class AnalysisSystemExImportPlugin extends AbstractListPlugin implements UploadListener {


    private static final Log logger = LogFactory.getLog(AnalysisSystemExImportPlugin.class);


    /**
     * Shared by all instances and created once in the static block. In this class it only holds
     * the export permission entries written in exportSysDynamicObjectFile.
     */
    private static DistributeSessionlessCache redisCache;

    static {
        redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        Toolbar toolbar = this.getControl("toolbarap");
        // Registering this plugin as the upload listener is what routes toolbar uploads to upload
        // and afterUpload.
        toolbar.addUploadListener(this);


    }

    @Override
    public void upload(UploadEvent evt) {
        boolean b = checkPermission();
        if (!b) {
            // Cancelling the event stops the upload when the current user lacks the import
            // permission.
            evt.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("无“分析体系”的“体系导入”权限，请联系管理员。", "FAFAnalysisSystemExImportPlugin_0", "fi-psa-formplugin", new Object[0]));
        } else {
            Object[] urls = evt.getUrls();
            // Only the first uploaded url is parsed and saved.
            String url = (String) urls[0];
            AnalysisSystemImportParser create = AnalysisSystemImportParser.create(url);
            OperationResult save = create.executeSave();
            if (save.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "FAFAnalysisSystemExImportPlugin_1", "fi-psa-formplugin", new Object[0]));
            } else {
                // On failure the whole operation result is shown, so each save message reaches the
                // user.
                this.getView().showOperationResult(save);
            }
        }

    }


    private boolean checkPermission() {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The permission check takes the app's metadata id, so the app id from the show parameter
        // is resolved through AppMetadataCache first.
        String appPk = AppMetadataCache.getAppInfo(appId).getId();
        boolean check = PermissionServiceHelper.checkPermission(currUserId, appPk, AnlsSysPermEnum.PSA_SYSIMPORT.getEntityNum(), AnlsSysPermEnum.PSA_SYSIMPORT.getPermItemId());
        return check;
    }


    @Override
    public void afterUpload(UploadEvent evt) {
        BillList billlist = this.getControl("billlistap");
        billlist.refresh();

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {


        FormOperate operate = (FormOperate) args.getSource();
        if ("sysexport".equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // No selected row or more than one cancels the operation with a tip. Otherwise the
            // primary key of the selected row is exported.
            if (selectedRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量导出，请重新选择数据。", "FAFAnalysisSystemExImportPlugin_2", "fi-psa-formplugin", new Object[0]));
                args.setCancel(true);
            } else {
                try {
                    String url = this.exportSysDynamicObjectFile(args.getListSelectedData().get(0).getPrimaryKeyValue());
                    // The download starts inside beforeDoOperation. Any exception while building
                    // or storing the file is logged, shown as a tip, and cancels the operation.
                    this.getView().download(url);
                } catch (Exception ex) {
                    logger.info("”分析体系“导出失败", ex);
                    this.getView().showTipNotification(ex.getMessage());
                    args.setCancel(true);
                }

            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    public String exportSysDynamicObjectFile(Object primaryKeyValue) {
        AnalysisSystemExportBuilder exportBuilder = getExportBuilder(primaryKeyValue);

        // The builder's output string is stored as UTF-8 bytes under the builder's file name with
        // a lifetime argument of 60. The permission entry below is kept with 7200.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsFullUrl(exportBuilder.getExportFileName(), exportBuilder.build().getBytes(StandardCharsets.UTF_8), 60);
        //将导出权限信息放入缓存用于校验
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(2);
        refEntitiyMap.put("appId", "psa");
        refEntitiyMap.put("entityNum", AnlsSysPermEnum.PSA_SYSEXPORT.getEntityNum());
        refEntitiyMap.put("permissionItemId", AnlsSysPermEnum.PSA_SYSEXPORT.getPermItemId());
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
        return url;
    }


    protected AnalysisSystemExportBuilder getExportBuilder(Object primaryKeyValue) {

        // Each call builds a new builder for the given primary key; no builder is reused between
        // exports.
        return new AnalysisSystemExportBuilder(primaryKeyValue);
    }
}
