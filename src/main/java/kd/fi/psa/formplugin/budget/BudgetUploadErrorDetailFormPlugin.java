/*
 * Shows the failed rows of a budget upload in an entry grid and lets the user export them as a
 * one-column Excel file. open serialises the failed rows to JSON under the errorDetails custom
 * parameter and shows the form modally. afterCreateNewData reads that parameter back through
 * getFailDataRows and fills entryentity with one error_info row per failure. The download toolbar
 * item then builds a workbook from the entry rows now in the model, writes it to a temporary file,
 * stores that file in the temp file cache and hands the returned URL to the view.
 */
package kd.fi.psa.formplugin.budget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.List;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.psa.business.base.budget.dto.AgentBudgetDataUploadDTO;
import kd.fi.psa.formplugin.helper.PluginExceptionHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class BudgetUploadErrorDetailFormPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(BudgetUploadErrorDetailFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        // Registers the toolbar so that itemClick receives clicks on the download item.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try{
            List<AgentBudgetDataUploadDTO.FailedRowData> failDataRows = getFailDataRows();

            initErrorInfoEntry(failDataRows);
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * 初始化失败分录
     * @param failDataRows
     */
    private void initErrorInfoEntry(List<AgentBudgetDataUploadDTO.FailedRowData> failDataRows) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Rows are created and filled between beginInit and endInit, and values are written with
        // setValueFast directly on the row objects rather than through model setters.
        model.beginInit();

        // batchCreateNewEntryRow returns the indexes of the new rows; element i of that array is
        // paired with failDataRows element i, so with three failures the three returned rows
        // receive messages 0, 1 and 2.
        int[] entryEntities = model.batchCreateNewEntryRow("entryentity", failDataRows.size());
        DynamicProperty errorInfo = entryEntity.getDynamicObjectType().getProperty("error_info");

        for (int i = 0; i < entryEntities.length; i++) {
            errorInfo.setValueFast(entryEntity.get(entryEntities[i]), failDataRows.get(i).getFailMessage());
        }

        model.endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        try{
            if("download".equals(itemKey)){
                this.download();
            }
        }catch (Exception e){
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    private void download() {
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try {

            workbook = buildWorkBook();
            // The random UUID gives the temporary file a unique prefix; FilenameUtils.getName
            // keeps only the final name part of that string.
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");

            fos = new FileOutputStream(temp);
            workbook.write(fos);
            // The workbook has already been written in full through fos, so reopening the file for
            // reading hands the complete file to the cache.
            fis = new FileInputStream(temp);
            String fileName = ResManager.loadKDString("明细维度上传错误详情.xlsx", "BudgetUploadErrorDetailFormPlugin_0", "fi-psa-formplugin");
            // The file stream is saved into the temp file cache under the localised file name, and
            // the view downloads the URL that the cache returns.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60);

            fis.close();
            getView().download(url);
        }catch (Exception e){
            // Any failure is rethrown as KDBizException carrying the original message; the finally
            // block still closes both streams and logs any close error instead of throwing it.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }

            if(fis != null){
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }

            if(workbook != null){
                workbook.dispose();
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }

            if(temp != null){
                temp.delete();
            }
        }
    }

    /**
     * Row 0 holds the header cell with a grey fill, and entry i goes to sheet row i + 1, so five
     * errors fill sheet rows 1 to 5 below the header. The data comes from the model's entryentity,
     * not from the custom parameter.
     */
    private SXSSFWorkbook buildWorkBook() {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet("sheet1");

        SXSSFRow titleRow = this.getRow(sheet, 0);
        String title = ResManager.loadKDString("错误信息", "BudgetUploadErrorDetailFormPlugin_1", "fi-psa-formplugin");
        SXSSFCell titleCell = this.createCell(titleRow, 0, getCellStyle(workbook, false, true));
        titleCell.setCellValue(title);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            SXSSFRow row = this.getRow(sheet, i + 1);
            String errorInfo = entryEntity.get(i).getString("error_info");
            this.createCell(row, 0, getCellStyle(workbook, false ,false)).setCellValue(errorInfo);
        }

        return workbook;
    }

    /**
     * Each call creates a new style with general alignment; isHighLight adds a red font and a text
     * data format, and isDefaultCell adds a solid 25 percent grey fill.
     */
    private CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell){
        CellStyle cs = workbook.createCellStyle();
        cs.setAlignment(getAlignment("default"));
        if(isHighLight){
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if(isDefaultCell){
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    /**
     * Upper-cases the name and looks it up as a HorizontalAlignment constant; the "default" passed
     * above becomes DEFAULT, which is not a constant, so valueOf throws and GENERAL is returned. A
     * null name is caught the same way.
     */
    private HorizontalAlignment getAlignment(String align) {
        try{
            return HorizontalAlignment.valueOf(align.toUpperCase());
        }catch(Throwable ex){
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * 行
     * @param sheet
     * @param r
     * @return
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r){
        // Returns the existing row at index r or creates it, so repeated calls for one index reuse
        // the same row.
        SXSSFRow row = sheet.getRow(r);
        if(row == null){
            row = sheet.createRow(r);
        }
        return row;
    }

    /**
     * 列
     * @param row
     * @param column
     * @param style
     * @return
     */
    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        // Creates the cell and applies the given style before returning it for the caller to set a
        // value.
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 获取失败数据行
     * @return
     */
    private List<AgentBudgetDataUploadDTO.FailedRowData> getFailDataRows() {
        // Parses the JSON written by open back into FailedRowData objects; the TypeReference keeps
        // the element type of the generic list, and the empty Feature array adds no parser
        // options.
        return JSON.parseObject(
                (String)getView().getFormShowParameter().getCustomParam("errorDetails"),
                new TypeReference<List<AgentBudgetDataUploadDTO.FailedRowData>>() {},
                new Feature[0]
            );
    }

    /**
     * The rows travel as a JSON string in the errorDetails custom parameter, which getFailDataRows
     * reads when the new form's data is created.
     */
    public static void open(IFormView view, List<AgentBudgetDataUploadDTO.FailedRowData> failedDataRows) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_budgetuploadresdetail");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情", "BudgetUploadErrorDetailFormPlugin_2", "fi-psa-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("errorDetails", JSON.toJSONString(failedDataRows));
        view.showForm(formShowParameter);
    }
}
