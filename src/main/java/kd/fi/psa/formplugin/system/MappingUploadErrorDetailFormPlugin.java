/*
 * Shows the rows that failed a mapping upload in a modal form and lets the user download them as
 * an Excel sheet. The static open method serializes the failed rows to JSON under the custom
 * parameter "errorDetails". When the form's data is created, afterCreateNewData parses that JSON
 * and writes each failure message into a row of the "entryentity" grid. Clicking the toolbar item
 * "download" builds a workbook from the grid's current rows rather than from the JSON, writes it
 * to a temporary file and hands the user a download URL.
 */
package kd.fi.psa.formplugin.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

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
import kd.fi.psa.common.base.dto.MappingDataUploadDTO;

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

public class MappingUploadErrorDetailFormPlugin extends AbstractFormPlugin
{
    private static final Log logger = LogFactory.getLog(MappingUploadErrorDetailFormPlugin.class);

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Only the toolbar "advcontoolbarap" is registered, so itemClick receives clicks from
        // items on that toolbar alone.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The grid must be filled here, after new data exists, because download reads its rows
        // back from the model instead of from the custom parameter.
        List<MappingDataUploadDTO.FailedRowData> failDataRows = this.getFailDataRows();
        this.initErrorInfoEntry(failDataRows);
    }

    /**
     * 初始化错误信息分录
     */
    private void initErrorInfoEntry(List<MappingDataUploadDTO.FailedRowData> failDataRows)
    {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        // Rows are created and filled between beginInit and endInit, so the two calls must stay
        // paired even if the loop changes.
        model.beginInit();
        // batchCreateNewEntryRow returns the indexes of the new rows; the i-th index receives the
        // i-th failure, so the grid keeps the order of the parsed list.
        int[] entryEntities = model.batchCreateNewEntryRow("entryentity", failDataRows.size());
        DynamicProperty errorInfo = entryEntity.getDynamicObjectType().getProperty("error_info");
        for(int i = 0; i < entryEntities.length; i++)
        {
            // setValueFast writes the property directly on the row object found by its index,
            // skipping the model's normal setValue path.
            errorInfo.setValueFast(entryEntity.get(entryEntities[i]), failDataRows.get(i).getFailMessage());
        }
        model.endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("download".equals(itemKey))
        {
            this.download();
        }

    }

    /**
     * 下载
     */
    private void download()
    {
        OutputStream fos = null;
        FileInputStream fis = null;
        SXSSFWorkbook workbook = null;
        File temp = null;
        try
        {
            workbook = this.buildWorkBook();
            temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);
            fis = new FileInputStream(temp);
            // The stream from the temporary file is stored in the platform's temp file cache under
            // a localized file name, and the full URL it returns is what the browser downloads.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(ResManager.loadKDString("映射关系上传错误详情.xlsx", "FAFMappingUploadErrorDetailFormPlugin_2", "fi-psa-formplugin"), fis, 60);
            fis.close();
            // download is only called after the stream is closed, and the finally block's later
            // close of fis is then a second close of the same stream.
            this.getView().download(url);
        }
        catch(Exception e)
        {
            // Any failure while building, writing or caching the file reaches the user as a
            // KDBizException carrying the original message.
            throw new KDBizException(e,new ErrorCode("",e.getMessage()));
        }
        finally
        {
            if(fos != null)
            {
                try
                {
                    fos.close();
                } catch(IOException e)
                {
                    logger.error(e);
                }
            }

            if(fis != null)
            {
                try
                {
                    fis.close();
                } catch(IOException e)
                {
                    logger.error(e);
                }
            }

            if(workbook != null)
            {
                workbook.dispose();
            }

            if(temp != null)
            {
                temp.delete();
            }
        }
    }

    /**
     * 构建错误信息工作簿
     */
    private SXSSFWorkbook buildWorkBook()
    {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet("sheet1");

        // Row 0 holds the header cell, which has grey fill and no red font because it is created
        // with isHighLight false and isDefaultCell true.
        SXSSFRow titleRow = getRow(sheet,0);
        this.createCell(titleRow,0,getCellStyle(workbook,false,true)).setCellValue(ResManager.loadKDString("错误信息","FAFMappingUploadErrorDetailFormPlugin_1","fi-psa-formplugin"));

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        // Grid row i goes to sheet row i + 1 below the header; with 3 grid rows, sheet rows 1 to 3
        // hold the messages.
        for(int i = 0; i < entryEntity.size(); i++)
        {
            SXSSFRow row = getRow(sheet, i + 1);
            DynamicObject entryRow = entryEntity.get(i);
            String errorInfo = entryRow.getString("error_info");

            // A new CellStyle is created for every data cell, so the number of styles in the
            // workbook grows with the number of rows.
            this.createCell(row, 0, getCellStyle(workbook,false,false)).setCellValue(errorInfo);
        }

        return workbook;
    }


    private CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell)
    {
        CellStyle cs = workbook.createCellStyle();
        // The alignment is resolved through getAlignment; any name that is not a
        // HorizontalAlignment constant ends as GENERAL.
        cs.setAlignment(getAlignment("default"));
        if (isHighLight)
        {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            cs.setFont(font);
            // The "@" format marks the cell as text.
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if(isDefaultCell){
            // Grey fill only shows because the fill pattern on the next line is set to solid
            // foreground.
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    private HorizontalAlignment getAlignment(String align)
    {
        try
        {
            // Catching Throwable covers both an unknown constant name and a null argument, whose
            // toUpperCase throws, and both return GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        }catch(Throwable e){
            return HorizontalAlignment.GENERAL;
        }
    }

    /**
     * Returns the row if the sheet already has it, otherwise creates it, so callers can ask for
     * the same row index twice without replacing it.
     */
    public static SXSSFRow getRow(SXSSFSheet sheet, int r)
    {
        SXSSFRow row = sheet.getRow(r);
        if (row == null)
        {
            row = sheet.createRow(r);
        }
        return row;
    }

    private SXSSFCell createCell(SXSSFRow row, int column, CellStyle style)
    {
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 获取所有失败的行的数据
     */
    private List<MappingDataUploadDTO.FailedRowData> getFailDataRows(){
        // The cast expects the "errorDetails" parameter to be the JSON string written by open; the
        // TypeReference keeps the element type so each item is parsed as FailedRowData.
        return JSON.parseObject((String) this.getView().getFormShowParameter().getCustomParam("errorDetails"),new TypeReference<List<MappingDataUploadDTO.FailedRowData>>(){});
    }

    public static void open(IFormView view, List<MappingDataUploadDTO.FailedRowData> failedDataRows)
    {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("psa_mappinguploaderrdetai");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情","FAFMappingUploadErrorDetailFormPlugin_0","fi-psa-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The list travels as a JSON string because custom parameters carry it to the new form.
        formShowParameter.setCustomParam("errorDetails", JSON.toJSONString(failedDataRows));
        view.showForm(formShowParameter);
    }

}
