/*
 * Drives the budget-setting form: it limits the organization picker to permitted organizations,
 * keeps the variation-type dropdown matched to the chosen period, and hosts an embedded child form
 * (psa_indexbudgetchild) that holds one row per dimension combination. The dimension list for the
 * selected index comes from AgentIndexBudgetHelper and is cached in the dimensions field. That
 * list fixes one column layout shared by three paths: the Excel download (buildWorkBook), the
 * upload pipeline (handleExcelRowData, then transferEntryFieldColumnList, analyzeEntryColumnList
 * and saveImportDataInSubPageEntry), and the JSON written to dimensiondetail_tag on save. The
 * child page id is kept in the page cache so later calls can reach the child model, and an index
 * must be selected before any download or upload.
 */
package kd.fi.psa.formplugin.budget;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.psa.business.base.budget.AgentIndexBudgetExcelCellStyleBuilder;
import kd.fi.psa.business.base.budget.AgentIndexBudgetHelper;
import kd.fi.psa.business.base.budget.dto.AgentBudgetDataUploadDTO;
import kd.fi.psa.business.base.budget.dto.AgentIndexBudgetDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.MappingUploadStatusEnum;
import kd.fi.psa.common.base.enums.VariationTypeEnum;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;
import kd.fi.psa.common.base.util.DateUtil;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFDataValidation;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Form plugin that also listens for toolbar uploads and for F7 selection on the organization
 * field, so one instance handles form events, file import and lookup filtering.
 */
public class BudgetFormPlugin extends AbstractFormPlugin implements UploadListener,BeforeF7SelectListener {
    private static final Log LOG = LogFactory.getLog(BudgetFormPlugin.class);

    /**
     * 小数
     */
    private static String regexDecimals =  "^-?(?:[1-9]\\d*|0)(?:\\.\\d{1,10})?$";

    /**
     * 维度信息缓存，减少重复查询
     */
    private List<AgentIndexBudgetDTO> dimensions;

    /**
     * Page-cache key under which initMappingRelationShipSubPage stores the child page id;
     * getSubPageView reads it back to locate the child view.
     */
    private static final String SUB_PAGE_ID = "subPageId";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Name of the entry collection inside the child form's model; every read and write of
     * dimension rows goes through this key.
     */
    private static final String SUB_PAGE_ENTRY_ENTITY = "entryentity";

    /**
     * Wires this plugin into the form: toolbar item clicks, toolbar uploads (delivered to upload)
     * and the organization field's F7 event (delivered to beforeF7Select); without these calls
     * none of those handlers would run.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addUploadListener(this);

        BasedataEdit ssc = this.getControl("orgfield");
        ssc.addBeforeF7SelectListener(this);
    }

    /**
     * Only the orgfield lookup gets the permission filter; any failure is rethrown through
     * PluginExceptionHelper so the user sees a business error.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        String fieldName = evt.getProperty().getName();
        try {
            if (StringUtils.equals("orgfield", fieldName)) {
                addOrgPermFilter(evt);
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }

    }

    /**
     * Runs after the toolbar operation finishes; "download" exports the header plus current child
     * rows, "downloadtemp" exports headers only, and both stop with a tip when no index is
     * selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        try {
            if ("download".equals(operateKey)){
                if (!checkSeletedIndex()){
                    return;
                }
                // false means the child data rows are written after the header rows.
                downLoad(false);
                return;
            }

            if ("downloadtemp".equals(operateKey)){
                if (checkSeletedIndex()){
                    // true means only the three header rows and enum dropdowns are produced.
                    downLoad(true);
                }
                return;
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * On a new form the child container is shown only when the preselected index has at least one
     * dimension; with no index, or an index without dimensions, it stays hidden.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            Object indexValue = this.getModel().getValue("index");
            if(!Objects.isNull(indexValue)){
                DynamicObject index = (DynamicObject) indexValue;
                List<AgentIndexBudgetDTO> dimensionList = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
                if (CollectionUtils.isEmpty(dimensionList)){
                    this.getView().setVisible(false,"flex_indexbudgetchild");
                }else {
                    this.getView().setVisible(true,"flex_indexbudgetchild");
                }
            }else {
                this.getView().setVisible(false,"flex_indexbudgetchild");
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Dispatches on the changed field: index, period and dimensiondetail_tag each trigger their
     * own refresh and return, and every other field except budgetarytarget is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        try {
            // Changing the index can change the dimension set, so visibility of the child
            // container is recomputed with the same rule used in afterCreateNewData.
            if ("index".equals(name)){
                Object indexValue = this.getModel().getValue("index");
                if(!Objects.isNull(indexValue)){
                    DynamicObject index = (DynamicObject) indexValue;
                    List<AgentIndexBudgetDTO> dimensionList = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
                    if (CollectionUtils.isEmpty(dimensionList)){
                        this.getView().setVisible(false,"flex_indexbudgetchild");
                    }else {
                        this.getView().setVisible(true,"flex_indexbudgetchild");
                    }
                }else {
                    // When the index is cleared, the target value and all stored dimension data
                    // are reset together so no detail from the old index stays on the record.
                    this.getModel().setValue("budgetarytarget", null);
                    this.getModel().setValue("dimensiondetail", null);
                    this.getModel().setValue("dimensiondetail_tag", null);
                    this.getModel().setValue("dimensionids",null);
                    this.getModel().setValue("dimensionids_tag",null);
                    this.getView().setVisible(false,"flex_indexbudgetchild");
                }
                
                // The child page is always rebuilt after an index change, closing the old one
                // first, so its grid reflects the new dimension set.
                initMappingRelationShipSubPage();
                return;
            }
            
            if ("period".equals(name)){
                // The old variation type is cleared before the options are rebuilt, so a value
                // allowed for the previous period cannot remain when the new period does not
                // permit it.
                this.getModel().setValue("variationtype",null);
                setVariationType();

                return;
            }
            
            // A new dimensiondetail_tag value reloads the child page so the grid matches the
            // stored JSON.
            if ("dimensiondetail_tag".equals(name)){
                initMappingRelationShipSubPage();
                return;
            }
            
            if(!"budgetarytarget".equals(name))
            {
                return;
            }
            
            // An empty or null target is allowed and skips validation; only a non-empty string is
            // checked.
            Object obj = this.getModel().getValue("budgetarytarget");
            if(Objects.isNull(obj) || StringUtils.isEmpty((String) obj))
            {
                return;
            }
            String thresholdvalue = (String) obj;
            // The pattern takes an optional minus, an integer part with no leading zero (or a
            // single 0) and at most ten decimals: "-12.5" and "0.0000000001" pass, while "01",
            // "1.", "+1", "1e3" and an eleven-decimal value fail and are cleared.
            Pattern pattern = Pattern.compile(regexDecimals);
            Matcher matcher = pattern.matcher(thresholdvalue);
            if (!matcher.matches()) {
                this.getView().showTipNotification(ResManager.loadKDString("预算目标值只能为数值，小数点后最多保留十位。",
                        "BudgetFormPlugin_0", "fi-psa-formplugin"));
                this.getModel().setValue("budgetarytarget", null);
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }

    }

    /**
     * Runs before every operation, not only save: an invalid target blocks whatever operation was
     * requested, and on save the child rows are also serialized and checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        try {
            // The field is read as a String here; a blank value passes this check.
            String obj = (String) this.getModel().getValue("budgetarytarget");
            if (StringUtils.isNotEmpty(obj)) {
                String thresholdvalue = (String) obj;
                Pattern pattern = Pattern.compile(regexDecimals);
                Matcher matcher = pattern.matcher(thresholdvalue);
                if (!matcher.matches()) {
                    this.getView().showTipNotification(ResManager.loadKDString("预算目标值只能为数值，小数点后最多保留十位。",
                            "BudgetFormPlugin_0", "fi-psa-formplugin"));
                    this.getModel().setValue("budgetarytarget", null);
                    // Cancelling stops the operation; the bad value has already been cleared so
                    // the user can enter it again.
                    args.setCancel(true);
                }
            }
            
            if ("save".equals(key)) {
                // The child model exists only after initMappingRelationShipSubPage has opened the
                // child page; when it is absent, save goes ahead without rewriting the dimension
                // JSON.
                IDataModel subPageModel = this.getSubPageModel();
                if (subPageModel != null) {
                    // saveChildEntryJson shows its own tip and returns false on an empty row, a
                    // duplicate row or a bad target, which cancels the save.
                    if (!saveChildEntryJson(subPageModel)) {
                        args.setCancel(true);
                    }
                }
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }
    /**
     * After data binds, the variation-type options are rebuilt from the stored period, and the
     * child page is opened only when the stored index still has dimensions.
     */
    @Override
    public void afterBindData(EventObject evt) {
        try {
            setVariationType();
            DynamicObject index = (DynamicObject)this.getModel().getValue("index");
            if (index != null){
                List dimensionids = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
                if (dimensionids != null && dimensionids.size() > 0){
                    initMappingRelationShipSubPage();
                }
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }

    }
    /**
     * Checks each imported row the same way setVariationType limits the dropdown: the period
     * number must exist, then the allowed variation-type codes depend on how the period's start
     * and end dates fall.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        try {
            JSONObject row = (JSONObject)args.getSourceData();
            JSONObject period = row.getJSONObject("period");
            String variationtype = row.getString("variationtype");
            // A row with no period object or a blank period number is rejected before any lookup.
            if (Objects.isNull(period) || StringUtils.isEmpty(period.getString("number"))){
                args.setCancel(true);
                args.addCancelMessage(0, -1, ResManager.loadKDString("期间编码为空。",
                        "BudgetFormPlugin_2", "fi-psa-formplugin"));
                return;
            }
            DynamicObject dynamicObject = AgentIndexBudgetHelper.queryAnalysisPeriod(period.getString("number"));
            if (Objects.isNull(dynamicObject)){
                args.setCancel(true);
                args.addCancelMessage(0, -1, ResManager.loadKDString("未找到该期间信息。",
                        "BudgetFormPlugin_3", "fi-psa-formplugin"));
                return;
            }
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            // The order of checks matters: a one-month range also lies within one quarter, so the
            // month test must come first. For example, a period running from the 1st to the 30th
            // of one month allows "1" or "3" and never reaches the quarter branch that allows only
            // "2".
            boolean sameMonth = DateUtil.isSameMonth(startdate, enddate);
            if (sameMonth){
                if (!Arrays.asList("1","3").contains(variationtype)){
                    setCancel(args);
                }
                return;
            }
            boolean sameQuarter = DateUtil.isSameQuarter(startdate, enddate);
            if (sameQuarter){
                if (!Objects.equals("2",variationtype)){
                    setCancel(args);
                }
                return;
            }
            // The two half-year helpers are tested in turn: the first allows only "1", the second
            // allows "1" or "3".
            boolean sameHalfYear1 = DateUtil.isSameHalfYear1(startdate, enddate);
            if (sameHalfYear1){
                if (!Objects.equals("1",variationtype)){
                    setCancel(args);
                }
                return;
            }
            boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
            if (sameHalfYear2){
                if (!Arrays.asList("1","3").contains(variationtype)){
                    setCancel(args);
                }
                return;
            }
            // Any range that matched none of the checks allows only code "1".
            if (!Objects.equals("1",variationtype)) {
                setCancel(args);
            }
        }
        catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Marks the import row as cancelled with the shared variation-type message, using the same 0
     * and -1 arguments as the other cancellations in beforeImportData.
     */
    private void setCancel(BeforeImportDataEventArgs e) {
        e.setCancel(true);
        e.addCancelMessage(0, -1, ResManager.loadKDString("变动类型配置异常。",
                "BudgetFormPlugin_4", "fi-psa-formplugin"));
    }

    /**
     * Handles a toolbar file upload. It needs a selected index, opens the first uploaded file as a
     * workbook, parses it into child rows and then opens the result dialog; every failure ends as
     * a tip rather than a thrown error.
     */
    @Override
    public void upload(UploadEvent evt) {
        try {
            IDataModel parentModel = this.getModel();
            if (parentModel == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面初始化失败。", "BudgetFormPlugin_5", "fi-psa-formplugin"));
                return;
            }
            if (!checkSeletedIndex()){
                return;
            }
            
            Object[] urls = evt.getUrls();
            // Only the first URL is processed; any further uploaded files are ignored.
            if (urls.length > 0) {
                String url = (String) urls[0];
                
                FileService service = FileServiceFactory.getAttachmentFileService();
                
                Workbook workbook = null;
                try (InputStream inputStream = service.getInputStream(url)) {
                    // The extension is the text after the last dot, compared case-sensitively, so
                    // ".XLSX" leaves workbook null and gives the format error. A URL with no dot
                    // makes substring throw inside this try, and that becomes an import failure.
                    String extStr = url.substring(url.lastIndexOf("."));
                    if (".xls".equals(extStr)) {
                        // .xls files use the HSSF reader and .xlsx files use the XSSF reader; both
                        // are read through the common Workbook interface afterwards.
                        workbook = new HSSFWorkbook(inputStream);
                    }
                    else if (".xlsx".equals(extStr)) {
                        workbook = new XSSFWorkbook(inputStream);
                    }
                }
                catch (Exception e) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("预算明细导入Excel数据失败：%s", "BudgetFormPlugin_6", "fi-psa-formplugin"), e.getMessage()));
                }
                
                if (workbook == null) {
                    throw new KDBizException(ResManager.loadKDString("文件格式错误，需为xls或xlsx文件。",
                            "BudgetFormPlugin_7", "fi-psa-formplugin"));
                }
                
                AgentBudgetDataUploadDTO mappingDataUploadDTO = null;
                try {
                    // Parsing, validation and appending to the child grid all happen in this one
                    // call; its result also feeds the dialog.
                    mappingDataUploadDTO = appendExcelRowToMappingEntry(workbook);
                }
                catch (Exception e) {
                    // A parse exception with no message gets a generic hint to download the latest
                    // template; otherwise its own message is kept.
                    throw new KDBizException(
                            StringUtils.isBlank(e.getMessage()) ? ResManager.loadKDString("导入Excel文件错误，请从对应的映射规则方案下载最新模板。", 
                                    "BudgetFormPlugin_8", "fi-psa-formplugin") : e.getMessage());
                }
                finally {
                    try {
                        workbook.close();
                    }
                    catch (IOException e) {
                        LOG.error(e);
                    }
                }
                // Opens the upload result view with the success and failure rows gathered during
                // parsing.
                BudgetUploadResultFormPlugin.open(this.getView(), mappingDataUploadDTO);
            }
        }
        catch (Exception e) {
            // The outer catch turns every error, including the KDBizExceptions built above, into a
            // tip notification, so upload never rethrows.
            this.getView().showTipNotification(e.getMessage());
        }
    }


    /**
     * 增加组织权限过滤
     *
     * @param e
     */
    private void addOrgPermFilter(BeforeF7SelectEvent e){
        // Loads the organizations the current user may use for app "psa" on entity psa_indexbudget
        // with the given permission item. Unless the user holds all-organization permission, an
        // id-in filter is added to the F7 list filters, which keeps any filters already present.
        RequestContext requestContext = RequestContext.get();
        Long currentUserId = requestContext.getCurrUserId();
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(currentUserId, "psa", "psa_indexbudget", "47150e89000000ac");
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        boolean isAllPerssion = allPermOrgs.hasAllOrgPerm();
        if(!isAllPerssion){
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            qFilters.add(qFilter);
        }
    }

    /**
     * 下载模板或数据
     * @param onlyTemplate
     */
    private void downLoad(boolean onlyTemplate) {
        // Template and data downloads differ only in the permission item attached to the download
        // link and the localized file name; both then go through the same workbook build.
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        String permItem = "4R2H3EW56DU7";
        String fileName = ResManager.loadKDString("维度预算设置模板Excel.xlsx", "BudgetFormPlugin_9", "fi-psa-formplugin");
        if(!onlyTemplate){
            permItem = "4R2H0V0S7PYQ";
            fileName = ResManager.loadKDString("维度预算设置Excel.xlsx", "BudgetFormPlugin_10", "fi-psa-formplugin");
        }
        try {
            workbook = buildWorkBook(onlyTemplate);
            // A random UUID prefix gives each download its own temporary file, so concurrent
            // downloads do not share a file.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            // The streaming workbook is written to disk first, then read back as a stream for the
            // temp file cache, which returns a full URL kept for 60 units as set by that cache.
            workbook.write(fos);

            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(fileName, fis, 60);
            fis.close();
            // The cached URL is wrapped in a one-off attachment URL tied to psa_indexbudget, this
            // record's id and the chosen permission item before the browser is asked to download
            // it.
            String customAttachUrl = AttachmentServiceHelper
                    .genCustomAttachUrl(new DisposableUrlParam(url, "psa_indexbudget", this.getModel().getValue("id"), permItem));
            this.getView().download(customAttachUrl);
        }
        catch (Exception e) {
            // Any failure is rethrown as a business exception with an empty error code and the
            // original message.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
        finally {
            // Both streams are closed in finally so a failure during writing or caching still
            // releases them; close errors are only logged.
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    LOG.error(e);
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    LOG.error(e);
                }
            }

            if (workbook != null) {
                workbook.dispose();
            }
            if (temp != null) {
                temp.delete();
            }
        }
    }


    /**
     * 构建工作workbook
     *
     * @param onlyTemplate 是否是模板，模板不加数据
     * @return
     */
    private SXSSFWorkbook buildWorkBook(boolean onlyTemplate) {
        // Sheet layout: row 0 holds the record label and the fill-in note, row 1 the dimension
        // codes, row 2 the dimension names, and data starts at row 3, which is Excel row 4.
        // handleExcelRowData reads the sheet back with exactly this layout.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");
        AgentIndexBudgetExcelCellStyleBuilder builder = new AgentIndexBudgetExcelCellStyleBuilder();
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        // 第一行，显示当前单据的编号
        createCell(mappingNumberRow, 0, builder.getCellStyle(workbook, false, true))
                .setCellValue(String.format(ResManager.loadKDString("维度预算设置:%s", "BudgetFormPlugin_11", "fi-psa-formplugin"), this.getModel().getValue("number")));
        // 第一行第二列是填写说明
        createCell(mappingNumberRow, 1, builder.getCellStyle(workbook, true, false))
                .setCellValue(ResManager.loadKDString("基础资料和辅助资料类型的维度，请填写对应数据的编号；枚举类型的维度，请填写对应的枚举值。",
                        "BudgetFormPlugin_12", "fi-psa-formplugin"));

        // 第二行是维度编码，第三行是维度名称
        createFieldColumns(workbook, sheet1, builder);
        if (!onlyTemplate) {
            // 填充映射明细数据
            createMappingData(workbook, sheet1, builder);
        }

        return workbook;
    }

    /**
     * Returns the existing row or creates it, so methods writing to the same header row share one
     * row object instead of replacing it.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }


    /**
     * 创建cell
     *
     * @param row
     * @param column
     * @param style
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 创建映射明细
     *
     * @param workbook
     * @param sheet1
     * @param builder
     */
    private void createMappingData(SXSSFWorkbook workbook, SXSSFSheet sheet1, 
        AgentIndexBudgetExcelCellStyleBuilder builder) {
        // Writes the child grid's rows from sheet row 3 onward. Nothing is written when the child
        // page is not open or its data is not loaded, so the download then holds only headers.
        IDataModel subPageModel = this.getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        DynamicObjectCollection entity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        int rowIndex = 3;
        for (DynamicObject dy : entity) {
            SXSSFRow mappingDataRow = getRow(sheet1, rowIndex++);
            int columnIndex = 0;
            // Column widths must match createFieldColumns. For dimensions [base data A, enum B,
            // text C], A's number goes in column 0 and its name in column 1, B goes in column 2
            // and C in column 3.
            for (AgentIndexBudgetDTO dimensionDTO : getAllDimensionDTOs()) {
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // An empty base-data value writes no cells, but the index still advances
                        // by two so the following dimensions stay under their headers.
                        DynamicObject baseData = (DynamicObject) dy.getDynamicObject(fieldNumber);
                        if (baseData != null) {
                            createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("number"));
                            createCell(mappingDataRow, columnIndex + 1, builder.getCellStyle(workbook, false, false))
                                    .setCellValue(baseData.getString("name"));
                        }
                        //两列
                        columnIndex += 2;
                        break;
                    case OTHER:
                        String textValue = dy.getString(fieldNumber);
                        createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                .setCellValue(StringUtils.isNotBlank(textValue) ? textValue : "");
                        columnIndex++;
                        break;
                    case DENUMS:
                        String enumValue = dy.getString(fieldNumber);
                        // The enum key stored on the row is written as its display title; upload
                        // turns the title back into the key, and a key missing from the map gives
                        // an empty cell.
                        String title = dimensionDTO.getEnumMap().get(enumValue);
                        createCell(mappingDataRow, columnIndex, builder.getCellStyle(workbook, false, false))
                                .setCellValue(title != null ? title : "");
                        columnIndex++;
                        break;
                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetFormPlugin_13", "fi-psa-formplugin"));
                }
            }
        }
    }

    /**
     * Writes rows 1 and 2. A base-data or assistant-data dimension takes two columns headed
     * "code.number" and "code.name", with the name row marking the first with a localized code
     * suffix ending in "*". Text and enum dimensions take one column each.
     */
    private void createFieldColumns(SXSSFWorkbook workbook, SXSSFSheet sheet1, AgentIndexBudgetExcelCellStyleBuilder builder) {
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);
        int columnIndex = 0;
        List<AgentIndexBudgetDTO> dimDTOs = getAllDimensionDTOs();
        for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            // 根据维度类型生成列，明细导入时需反向转换
            FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    // 编码列
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                        .setCellValue(number + ".number");
                    String codeSuffix = ResManager.loadKDString(".编码*", "BudgetFormPlugin_14", "fi-psa-formplugin");
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                        .setCellValue(name + codeSuffix);
                    // 名称列
                    createCell(dimensionNumberRow, columnIndex + 1, builder.getCellStyle(workbook, false, true))
                        .setCellValue(number + ".name");
                    String nameSuffix = ResManager.loadKDString(".名称", "BudgetFormPlugin_15", "fi-psa-formplugin");
                    createCell(dimensionNameRow, columnIndex + 1, builder.getCellStyle(workbook, false, true))
                        .setCellValue(name + nameSuffix);
                    //两列
                    columnIndex += 2;
                    break;
                case OTHER:
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                        .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                        .setCellValue(name);
                    columnIndex++;
                    break;
                case DENUMS:
                    createCell(dimensionNumberRow, columnIndex, builder.getCellStyle(workbook, false, true))
                        .setCellValue(number);
                    createCell(dimensionNameRow, columnIndex, builder.getCellStyle(workbook, true, true))
                        .setCellValue(name);
                    // 创建枚举值下拉数据
                    String[] comboValues = (String[])dimensionDTO.getEnumMap().values().toArray(new String[0]);
                    DataValidationHelper dataValidationHelper = sheet1.getDataValidationHelper();
                    DataValidationConstraint explicitListConstraint = dataValidationHelper.createExplicitListConstraint(comboValues);
                    // 设置行和列索引
                    CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(3, 10003, columnIndex, columnIndex);
                    DataValidation validation = dataValidationHelper.createValidation(explicitListConstraint, cellRangeAddressList);
                    // HSSF and XSSF read the suppress-arrow flag in opposite ways, so each gets
                    // the value that shows the arrow. This sheet is SXSSF, so the else branch is
                    // the one taken here, and it also enables the error box for values outside the
                    // list.
                    if (validation instanceof HSSFDataValidation) {
                        validation.setSuppressDropDownArrow(false);
                    } else {
                        validation.setSuppressDropDownArrow(true);
                        validation.setShowErrorBox(true);
                    }
                    sheet1.addValidationData(validation);
                    columnIndex++;
                    break;
                default:
                    // Any dimension type other than the four handled stops the whole build with
                    // the type code in the message.
                    throw new KDBizException(String.format(ResManager.loadKDString("不支持的维度类型：%s", "BudgetFormPlugin_16", "fi-psa-formplugin"), dimensionTypeEnum.getCode()));
            }
        }
    }

    /**
     * 处理当前上传的excel的映射规则明细的数据
     *
     * @param wb
     * @return
     */
    private AgentBudgetDataUploadDTO appendExcelRowToMappingEntry(Workbook wb) {
        // The form's own model must be loaded before import. The sheet is then parsed and
        // validated, and the accepted rows are appended to the child grid before the result is
        // returned for the dialog.
        IDataModel subPageModel = this.getModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("预算明细加载失败，请重新打开页面。", "BudgetFormPlugin_17", "fi-psa-formplugin"));
        }
        // 获取封装完的数据
        AgentBudgetDataUploadDTO mappingDataUploadDTO = validateAndTransformRowData(wb);
        // 导入的合法数据添加到子页面明细中
        saveImportDataInSubPageEntry(mappingDataUploadDTO);
        return mappingDataUploadDTO;
    }

    /**
     * 获取所有的维度，已加载时直接返回
     *
     * @return
     */
    private List<AgentIndexBudgetDTO> getAllDimensionDTOs() {
        // Reuses the list already loaded by this plugin instance; an empty result is not kept, so
        // the query repeats until it returns dimensions.
        if (!CollectionUtils.isEmpty(dimensions)) {
            return dimensions;
        }

        dimensions = getSourceDimensions();
        return dimensions;
    }


    /**
     * 解析EXCEl的数据添加到映射关系明细中
     *
     * @param wb
     * @return
     */
    private AgentBudgetDataUploadDTO validateAndTransformRowData(Workbook wb) {
        // The three stages work column by column: raw strings per dimension, then values converted
        // to field form, then rows reassembled and validated.
        List<AgentIndexBudgetDTO> allDimensionDTOs = getAllDimensionDTOs();
        
        // 待转换成单据明细的数据
        List<List<String>> rowDataList = handleExcelRowData(wb, allDimensionDTOs);

        // 转换成明细字段需要的数据
        List<List<Object>> entryColumnList = transferEntryFieldColumnList(rowDataList, allDimensionDTOs);

        // 分析和校验明细数据，分成功和失败
        return analyzeEntryColumnList(entryColumnList, allDimensionDTOs);
    }

    /**
     * 根据所选指标获取维度信息
     *
     * @return
     */
    private List<AgentIndexBudgetDTO> getSourceDimensions() {
        // Needs a selected index, because index.getLong would fail on null; the upload and
        // download paths check this first with checkSeletedIndex.
        IDataModel parentModel = this.getModel();
        DynamicObject index = (DynamicObject)parentModel.getValue("index");
        return AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));
    }

    /**
     * 读取EXCEL数据，按维度分列返回
     *
     * @param wb
     * @return
     */
    private List<List<String>> handleExcelRowData(Workbook wb, List<AgentIndexBudgetDTO> allDimensionDTOs) {
        // 按维度存放的列数据
        List<List<String>> rowDataList = new ArrayList(allDimensionDTOs.size());
        // One string list per dimension, in dimension order; each data row adds exactly one value
        // to every list, so all lists end the same length.
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>(8));
        }

        Sheet firstSheet = wb.getSheetAt(0);
        // The count is of physical rows, not the last row index. If rows 0, 1, 2, 3 and 5 exist,
        // the count is 5 and row 4 is null, so the loop reports row 5 as empty and never reaches
        // the last row.
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (rowNumber < 3) { // 通过数据的标题来判读是否一致
            throw new KDBizException(ResManager.loadKDString("当前导入的维度与实体不一致,请下载最新模板再导入。", "BudgetFormPlugin_18", "fi-psa-formplugin"));
        }
        // Three header rows plus at most 10000 data rows gives the limit: 10004 physical rows or
        // more is refused.
        if (rowNumber >= 10004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过10000条。", "BudgetFormPlugin_19", "fi-psa-formplugin"));
        }
        for (int i = 0; i < rowNumber; i++) {
            Row row = firstSheet.getRow(i);
            if (row == null) {
                // A missing header row means the file does not follow the template; a missing data
                // row is reported with its 1-based Excel row number.
                if (i <= 2) {
                    throw new KDBizException(ResManager.loadKDString("当前导入的维度与实体不一致,请下载最新模板再导入。", "BudgetFormPlugin_18", "fi-psa-formplugin"));
                } else {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("上传Excel文件的第%s行数据不能为空。", "BudgetFormPlugin_20", "fi-psa-formplugin"), i + 1));
                }
            }
            // Only rows 0 and 1 are checked against the current record; row 2, the names, is
            // skipped.
            if (i == 0) {
                // 校验单据编号
                String entityNumberStr = row.getCell(0).getStringCellValue();

                String[] split = entityNumberStr.split(":");
                // 获取实体的编码，和当前实体进行比较
                if (split.length != 2 || !split[1].equals(this.getModel().getValue("number"))) {
                    throw new KDBizException(ResManager.loadKDString("当前导入的维度与实体不一致,请下载最新模板再导入。", "BudgetFormPlugin_18", "fi-psa-formplugin"));
                }
            } else if (i == 1) {
                // 校验维度编码行
                int columnIndex = 0;
                for (AgentIndexBudgetDTO fafMappingDimensionDTO : allDimensionDTOs) {
                    FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum.getEnum(fafMappingDimensionDTO.getType());
                    String fieldNumber = "";
                    // Text and enum headers must equal the dimension code and use one column. A
                    // base-data header must look like "code.number" and uses two columns; if it
                    // does not, fieldNumber stays "" and the mismatch error below is raised.
                    if (dimensionTypeEnum != FAFDimensionTypeEnum.DATABASE && dimensionTypeEnum != FAFDimensionTypeEnum.ASSISTANTDATA) {
                        fieldNumber = row.getCell(columnIndex).getStringCellValue();
                        columnIndex++;
                    } else {
                        String[] fieldNumberSplit = row.getCell(columnIndex).getStringCellValue().split("\\.");
                        if (fieldNumberSplit.length == 2 && "number".equals(fieldNumberSplit[1])) {
                            fieldNumber = fieldNumberSplit[0];
                            columnIndex += 2;
                        }
                    }
                    if (!fafMappingDimensionDTO.getNumber().equals(fieldNumber)) {
                        throw new KDBizException(ResManager.loadKDString("当前导入的维度与实体不一致,请下载最新模板再导入。", "BudgetFormPlugin_18", "fi-psa-formplugin"));
                    }
                }
            } else if (i >= 3) {//从第四行开始，处理维度数据
                // Data rows: only the first column of each dimension is read, so a base-data name
                // column is skipped by the two-column step below.
                int columnIndex = 0;
                for (int dimIndex = 0; dimIndex < allDimensionDTOs.size(); dimIndex++) {
                    List<String> columnData = rowDataList.get(dimIndex);
                    Cell cell = row.getCell(columnIndex);
                    String cellStrValue = "";
                    if (cell != null) {
                        // The numeric codes follow POI's CellType: 0 numeric, 1 string, 3 blank, 4
                        // boolean. Formula cells (2) and error cells (5) fall to the default
                        // branch and stop the import.
                        int cellTypeCode = cell.getCellType().getCode();
                        switch (cellTypeCode) {
                            case 4: // 布尔
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            case 3: // 空白
                                cellStrValue = "";
                                break;
                            case 1: // 字符串
                                // 读取字符串
                                cellStrValue = cell.getStringCellValue();
                                break;
                            case 0: // 数值
                                // Date-formatted numbers become yyyy-MM-dd text. Other numbers
                                // drop trailing zeros without exponent notation, so 12.50 becomes
                                // "12.5" and 100.0 becomes "100".
                                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                                    // 处理日期类型
                                    java.util.Date date = cell.getDateCellValue();
                                    // 把date转换成String
                                    cellStrValue = simpleDateFormat.format(date);
                                } else {
                                    // 读取数值类型
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros()
                                            .toPlainString();
                                }
                                break;
                            default:
                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("不支持的数据类型 : %1$s---" + " 第%2$s行，第%3$s列。",
                                                "BudgetFormPlugin_21", "fi-psa-formplugin"),
                                        cell.getCellType().name(), i + 1, dimIndex + 1));
                        }
                    } else {
                        cellStrValue = "";
                    }
                    // A missing cell counts as an empty string, keeping this column list aligned
                    // with the others.
                    columnData.add(cellStrValue);

                    FAFDimensionTypeEnum dimensionTypeEnum = FAFDimensionTypeEnum
                            .getEnum(allDimensionDTOs.get(dimIndex).getType());
                    if (dimensionTypeEnum == FAFDimensionTypeEnum.DATABASE
                            || dimensionTypeEnum == FAFDimensionTypeEnum.ASSISTANTDATA) {
                        columnIndex += 2;
                    } else {
                        columnIndex++;
                    }
                }
            }
        }
        return rowDataList;
    }

    /**
     * 将Excel列数据转换成明细字段的值：基础资料和辅助资料按编码转成id，枚举按显示值转成枚举值
     *
     * @param rowDataList
     * @param allDimensionDTOs
     * @return
     */
    protected List<List<Object>> transferEntryFieldColumnList(List<List<String>> rowDataList,
            List<AgentIndexBudgetDTO> allDimensionDTOs) {

        // Converts each dimension's column of strings into field values, using one query per
        // base-data or assistant-data column instead of one query per cell.
        List<List<Object>> entryDataList = new ArrayList<>(rowDataList.size());
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            AgentIndexBudgetDTO dimensionDTO = allDimensionDTOs.get(i);
            FAFDimensionTypeEnum typeEnum = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
            // A type code with no enum constant stops the conversion before the switch.
            if (typeEnum == null) {
                throw new KDBizException("[mapping-upload] DimensionTypeEnum is not exist");
            }

            switch (typeEnum) {
                case DATABASE:
                    // 查询编码和ID对应的数据
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    QFilter typeFilter =
                            FAFDimensionHelper.getDimensionTypeQFilter(BusinessDataServiceHelper.loadSingleFromCache(
                                    dimensionDTO.getPkId(), "psa_dimension"));
                    Map<String, Object> numberPkMap;
                    try {
                        // toMap throws IllegalStateException when two records share a number,
                        // which is why the catch below exists.
                        numberPkMap = BusinessDataServiceHelper
                            .loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", 
                                new QFilter[] {numberFilter, typeFilter})
                            .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    }
                    catch (IllegalStateException e) {
                        // Reloads the same records to find the first number that appears twice, so
                        // the message names the ambiguous number for this dimension.
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList(8);
                        Collection<DynamicObject> values =
                                BusinessDataServiceHelper.loadFromCache(dimensionDTO.getBaseDataSourceNumber(), "id,number", 
                                    new QFilter[] {numberFilter, typeFilter}).values();
                        for (DynamicObject value : values) {
                            String number2 = value.getString("number");
                            if (numberList.contains(number2)) {
                                duplicateNumber = number2;
                                break;
                            }
                            numberList.add(number2);
                        }
                        LOG.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "BudgetFormPlugin_22", "fi-psa-formplugin"),
                            dimensionDTO.getName(), duplicateNumber));

                    }
                    // A blank cell becomes 0L and a number with no matching record becomes -1L.
                    // For example, ["A01", "", "ZZ"] with A01 mapped to id 1001 gives [1001, 0,
                    // -1], and analyzeEntryColumnList then receives these values.
                    List<Object> entryData =
                            columnData.stream().map(data -> StringUtils.isBlank(data) ? 0l : numberPkMap.getOrDefault(data, -1l))
                                    .collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                case ASSISTANTDATA:
                    // 查询编码和ID对应的数据
                    numberFilter = new QFilter("number", "in", columnData);
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> numberPkMap2;

                    try {
                        numberPkMap2 = BusinessDataServiceHelper
                            .loadFromCache("bos_assistantdata_detail", "id,number", 
                                new QFilter[] {numberFilter, groupFilter})
                            .values().stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.get("id")));
                    }
                    catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList(8);
                        Collection<DynamicObject> values =
                                BusinessDataServiceHelper
                                    .loadFromCache("bos_assistantdata_detail", "id,number", 
                                        new QFilter[] {numberFilter, groupFilter})
                                        .values();
                        for (DynamicObject value : values) {
                            String number2 = value.getString("number");
                            if (numberList.contains(number2)) {
                                duplicateNumber = number2;
                                break;
                            }
                            numberList.add(number2);
                        }
                        LOG.error("validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("维度[%1$s]中编号[%2$s]不能确定数据的唯一性。", "BudgetFormPlugin_22", "fi-psa-formplugin"),
                            dimensionDTO.getName(), duplicateNumber));

                    }
                    // Uses the same markers as base data: 0L for blank and -1L for a number that
                    // is not found.
                    List<Object> entryData2 =
                            columnData.stream().map(data -> StringUtils.isBlank(data) ? 0l : numberPkMap2.getOrDefault(data, -1l))
                                    .collect(Collectors.toList());
                    entryDataList.add(entryData2);
                    break;
                case DENUMS:
                    // 枚举，根据显示值反查枚举值
                    List<Object> columnDataInEnumSet = columnData.stream().map((enumValue) -> {
                        Optional<Map.Entry<String, String>> first = dimensionDTO.getEnumMap().entrySet().stream()
                                .filter(entry -> entry.getValue().equals(enumValue)).findFirst();
                        return first.isPresent() ? first.get().getKey() : "";
                    }).collect(Collectors.toList());
                    entryDataList.add(columnDataInEnumSet);
                    break;
                case OTHER:
                    // Free-text dimensions keep their strings unchanged, copied into a new list.
                    entryDataList.add(new ArrayList(columnData));
                    break;
                default:
                    throw new KDBizException(ResManager.loadKDString("不支持的维度类型。", "BudgetFormPlugin_13", "fi-psa-formplugin"));
            }
        }
        return entryDataList;
    }

    /**
     * 校验明细数据，区分成功和失败的行，并设置上传结果状态
     *
     * @param entryColumnList
     * @param allDimensionDTOs
     * @return
     */
    private AgentBudgetDataUploadDTO analyzeEntryColumnList(List<List<Object>> entryColumnList, 
        List<AgentIndexBudgetDTO> allDimensionDTOs) {
        // Turns the per-dimension columns back into rows. The row count comes from the first
        // column, which is valid because every column has one entry per data row.
        AgentBudgetDataUploadDTO mappingDataUploadDTO = new AgentBudgetDataUploadDTO(allDimensionDTOs);
        // With no dimensions the list is empty and no status is set; with dimensions but no data
        // rows the loop does nothing and the status becomes SUCCESS.
        if (!CollectionUtils.isEmpty(entryColumnList)) {
            int excelRowCount = entryColumnList.get(0).size();
            // 逐行组装数据
            for (int i = 0; i < excelRowCount; i++) {
                List<Object> rowData = new ArrayList<>(allDimensionDTOs.size());
                for (int dimIndex = 0; dimIndex < allDimensionDTOs.size(); dimIndex++) {
                    Object data = entryColumnList.get(dimIndex).get(i);
                    rowData.add(data);
                }
                // 行号与excel中的行号对应，数据从第四行开始
                mappingDataUploadDTO.validateAndAddRowData(rowData, i + 4);
            }

            // 计算当前上传执行最终结果
            if (CollectionUtils.isEmpty(mappingDataUploadDTO.getFailedDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.SUCCESS);
            } else if (CollectionUtils.isEmpty(mappingDataUploadDTO.getSuccessDataRows())) {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.FAIL);
            } else {
                mappingDataUploadDTO.setStatus(MappingUploadStatusEnum.PARTIAL_SUCCESS);
            }
        }

        return mappingDataUploadDTO;
    }


    /**
     * 在子页面明细的entry中添加上传的合法数据
     *
     * @param mappingDataUploadDTO
     */
    protected void saveImportDataInSubPageEntry(AgentBudgetDataUploadDTO mappingDataUploadDTO) {
        // Only successful rows are appended; each row's values are matched to fields by position,
        // in the order of the DTO's dimension list.
        List<List<Object>> entryDataList = (List)mappingDataUploadDTO.getSuccessDataRows().stream()
                .map(AgentBudgetDataUploadDTO.SuccessRowData::getSuccessDataRows).collect(Collectors.toList());
        IDataModel subPageModel = getSubPageModel();
        // If the child page is not open, nothing is appended, but the caller still returns the DTO
        // and the result dialog still opens.
        if (Objects.isNull(subPageModel)) return;
        List<AgentIndexBudgetDTO> dimensionDTOS = mappingDataUploadDTO.getDimensionDTOS();
        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        for (List<Object> objs : entryDataList) {
            DynamicObject dynamicObject = currentSubPageEntryEntity.addNew();
            int i = 0;
            for (AgentIndexBudgetDTO dto : dimensionDTOS) {
                dynamicObject.set(dto.getFieldNumber(), objs.get(i));
                i++;
            }
        }
        // After appending, the child rows are serialized into dimensiondetail_tag so the main
        // record holds the imported rows.
        saveUploadChildEntryJson(subPageModel);
    }
    /**
     * 
     * 设置变动类型
     */
    private void setVariationType() {
        // Rebuilds the dropdown options from the period's start and end dates with the same table
        // used by beforeImportData. For example, a range over the first three months of a year is
        // not within one month but is within one quarter, so only "2" is offered. With no period
        // the list is cleared.
        ComboEdit defaultCombo = this.getView().getControl("variationtype");
        Object period = this.getModel().getValue("period");
        if (Objects.isNull(period)){
            defaultCombo.setComboItems(null);
            return;
        }
        DynamicObject dynamicObject = (DynamicObject) period;
        Date startdate = dynamicObject.getDate("startdate");
        Date enddate = dynamicObject.getDate("enddate");
        List<ComboItem> comboItems = new ArrayList<>(3);
        boolean sameMonth = DateUtil.isSameMonth(startdate, enddate);
        if (sameMonth){
            setComboItem(Arrays.asList("1","3"),comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameQuarter = DateUtil.isSameQuarter(startdate, enddate);
        if (sameQuarter){
            setComboItem(Collections.singletonList("2"),comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameHalfYear1 = DateUtil.isSameHalfYear1(startdate, enddate);
        if (sameHalfYear1){
            setComboItem(Collections.singletonList("1"),comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        boolean sameHalfYear2 = DateUtil.isSameHalfYear2(startdate, enddate);
        if (sameHalfYear2){
            setComboItem(Arrays.asList("1","3"),comboItems);
            defaultCombo.setComboItems(comboItems);
            return;
        }
        setComboItem(Collections.singletonList("1"),comboItems);
        defaultCombo.setComboItems(comboItems);

    }

    /**
     * 设置下拉id和名称
     * @param strings
     * @param comboItems
     */
    private static void setComboItem(List<String> strings, List<ComboItem> comboItems) {
        // Builds one dropdown item per code, with its caption taken from VariationTypeEnum;
        // requireNonNull makes an unknown code fail at once instead of producing an item with no
        // caption.
        for (String value : strings) {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(value);
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(Objects.requireNonNull(VariationTypeEnum.getVariationTypeValue(value)).getName());
            comboItem.setCaption(localeString);
            comboItems.add(comboItem);
        }
    }

    /**
     * 将子页面明细转成json写入dimensiondetail_tag，并校验预算目标值
     *
     */
    protected boolean saveUploadChildEntryJson(IDataModel subPageModel) {

        // Writes one map per child row, keyed by dimension code in dimension order, since the
        // LinkedHashMap keeps that order in the JSON; the row counter i is 1-based for messages.
        DynamicObjectCollection entity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        DynamicObject index = (DynamicObject) this.getModel().getValue("index");
        List<AgentIndexBudgetDTO> dimDTOs = AgentIndexBudgetHelper.getDimensionList(index.getLong("id"));

        List<Map<String, Object>> result = new ArrayList(8);
        int i = 1;
        for (DynamicObject subPageEntryDynamicObject : entity) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>(8);
            for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        Object objValue = subPageEntryDynamicObject.get(fieldNumber);
                        // The field may hold a loaded reference object or a raw id set directly by
                        // the upload, so both forms are accepted and reduced to an id, with 0L for
                        // an empty reference.
                        if (objValue instanceof DynamicObject) {
                            DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                            dimJsonMap.put(number, baseData != null ? baseData.get("id") : 0L);
                        } else {
                            dimJsonMap.put(number, objValue);
                        }
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        // The dimension coded btarget holds the per-row target and must match the
                        // same decimal pattern as the header target; the first bad row stops
                        // serialization.
                        if ("btarget".equals(number)) {
                            Pattern pattern = Pattern.compile(regexDecimals);
                            Matcher matcher = pattern.matcher(textValue); 
                            if (!matcher.matches()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("明细维度设置中第%d行，预算目标值只能为数值，小数点后最多保留十位。",
                                    "BudgetFormPlugin_23", "fi-psa-formplugin"), i));
                                return false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            result.add(dimJsonMap);
            i++;
        }
        // The tag is rewritten only when the child has at least one row, so an empty grid leaves
        // the previous value in place.
        if (!CollectionUtils.isEmpty(result)) {
            this.getModel().setValue("dimensiondetail_tag", SerializationUtils.toJsonString(result));
        }
        return true;
    }

    /**
     * 设置子页面json数据进行赋值
     */
    private boolean saveChildEntryJson(IDataModel subPageModel) {
        // Save-time serialization. Besides the JSON, it records the index's dimension ids in
        // dimensionids_tag and rejects rows that are empty, duplicated or have a bad target. With
        // no index or no dimension ids it returns true and writes nothing.
        DynamicObjectCollection entity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        DynamicObject index = (DynamicObject) this.getModel().getValue("index");
        if (index == null) {
            return true;
        }
        Set<Long> dimensionids = AgentIndexBudgetHelper.getIndexDimensionIds(index.getLong("id"));
        if (CollectionUtils.isEmpty(dimensionids)){
            return true;
        }
        this.getModel().setValue("dimensionids_tag",SerializationUtils.toJsonString(dimensionids));
        List<AgentIndexBudgetDTO> dimDTOs = AgentIndexBudgetHelper.getDimensionInfoByIds(dimensionids);
        List<Map<String, Object>> result = new ArrayList(8);
        List<String> mapStr = new ArrayList(8);
        int i = 1;
        for (DynamicObject subPageEntryDynamicObject : entity) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>(8);
            Map<String, Object> checkout = new LinkedHashMap<>(8);
            boolean allEmpty = true;
            for (AgentIndexBudgetDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                FAFDimensionTypeEnum type = FAFDimensionTypeEnum.getEnum(dimensionDTO.getType());
                // A row counts as empty when every field except the btarget field is null;
                // checking stops once one value is found.
                if (allEmpty){
                    if (!fieldNumber.equals("btarget")){
                        if (!Objects.isNull(subPageEntryDynamicObject.get(fieldNumber))){
                            allEmpty = false;
                        }
                    }
                }
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        Object objValue = subPageEntryDynamicObject.get(fieldNumber);
                        if (objValue instanceof DynamicObject) {
                            DynamicObject baseData = subPageEntryDynamicObject.getDynamicObject(fieldNumber);
                            dimJsonMap.put(number, baseData != null ? baseData.get("id") : 0L);
                            // checkout mirrors dimJsonMap but leaves out the target, so two rows
                            // that differ only in their target value count as duplicates.
                            checkout.put(number,baseData != null ? baseData.get("id") : 0L);
                        } else {
                            dimJsonMap.put(number, objValue);
                            checkout.put(number,objValue);
                        }
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        if (!number.equals("btarget")){
                            checkout.put(number,textValue);
                        }

                        if ("btarget".equals(number)) {
                            Pattern pattern = Pattern.compile(regexDecimals);
                            Matcher matcher = pattern.matcher(textValue); 
                            if (!matcher.matches()) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("明细维度设置中第%d行，预算目标值只能为数值，小数点后最多保留十位。", 
                                    "BudgetFormPlugin_23", "fi-psa-formplugin"), i));
                                return false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // A row with no dimension value set cannot be saved.
            if (allEmpty){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("维度预算设置中第%d行所有维度为空。", 
                    "BudgetFormPlugin_24", "fi-psa-formplugin"), i));
                return false;
            }

            // Duplicate detection compares serialized keys, which works because each map is filled
            // in the same dimension order. mapStr holds one entry per earlier row, all of them
            // accepted, so its 0-based index plus one is that row's number. For example, matching
            // rows 1 and 3 give indexOf 0 and the message names rows 1 and 3.
            String json = SerializationUtils.toJsonString(checkout);
            if (mapStr.contains(json)){
                int duplicateRowIndex = mapStr.indexOf(json);
                this.getView().showTipNotification(ResManager.loadKDString("维度预算设置中第%1$s行和第%2$s行不能相同，请修改。", 
                    "BudgetFormPlugin_28", "fi-psa-formplugin",duplicateRowIndex+1,i));
                return false;
            }
            mapStr.add(json);
            result.add(dimJsonMap);
            i++;
        }
        // As in saveUploadChildEntryJson, an empty grid leaves the stored tag unchanged.
        if (!CollectionUtils.isEmpty(result)) {
            this.getModel().setValue("dimensiondetail_tag", SerializationUtils.toJsonString(result));
        }
        return true;
    }

    /**
     * 初始化子表单
     */
    private void initMappingRelationShipSubPage() {
        // 关闭前面显示的页面
        this.shutHistorySubPage();

        // 初始化子页面
        FormShowParameter subFormShowParameter = new FormShowParameter();
        // The child form is embedded in the flex_indexbudgetchild container rather than opened as
        // a separate window; any earlier child page is closed first so only one exists.
        subFormShowParameter.setFormId("psa_indexbudgetchild");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_indexbudgetchild");
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        // The new page id is cached before showForm so getSubPageModel can find this child from
        // now on.
        this.getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        this.getView().showForm(subFormShowParameter);
    }

    /**
     * 关闭之前显示的子页面
     */
    private void shutHistorySubPage() {
        // When a child page id was cached, that view is closed and the close is sent to the client
        // through the parent view.
        String subPageId = this.getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = this.getView().getView(subPageId);
            subView.close();
            this.getView().sendFormAction(subView);
        }
    }

    /**
     * 获取子页面的model
     *
     * @return
     */
    private IDataModel getSubPageModel() {
        // Returns null when no child page is open, and callers must handle that: save skips
        // serialization, export writes headers only, and import appends nothing.
        IFormView view = getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    /**
     * 获取子页面视图
     *
     * @return
     */
    private IFormView getSubPageView() {
        // Looks up the child view by the page id cached when it was opened.
        return this.getView().getView(this.getPageCache().get(SUB_PAGE_ID));
    }
    
    /**
     * 校验是否已选择指标
     *
     */
    private boolean checkSeletedIndex(){
        // Shows a tip and returns false when no index is chosen; download, template download and
        // upload all stop on false.
        Object index = this.getModel().getValue("index");
        if (Objects.isNull(index)){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“AI语义指标”。",
                    "BudgetFormPlugin_26", "fi-psa-formplugin"));
            return false;
        }
        return true;
    }
}
