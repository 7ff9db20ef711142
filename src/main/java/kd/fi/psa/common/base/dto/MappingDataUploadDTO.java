/*
 * Collects the outcome of importing mapping rows from Excel. Each row goes through
 * validateAndAddRowData, which files it under the success list or the failure list with a
 * localized reason. The dimensions list fixes the column order and marks the source columns.
 * sourceRows remembers every accepted source combination across calls, so rows must be fed in file
 * order to one instance for duplicate messages to name the earlier row. Status is only stored
 * here, through setStatus.
 */
package kd.fi.psa.common.base.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.common.base.enums.MappingUploadStatusEnum;

/**
 * 映射关系Excel导入结果：逐行校验导入数据，分为成功行与失败行（含失败原因）。
 * 行数据按维度顺序（先源维度后目标维度）排列，基础资料、辅助资料为ID（空为0，编号不存在为-1）。
 */
public class MappingDataUploadDTO {

    /**
     * Compared with equals, so only a Long -1 marks an unknown number; an Integer -1 would pass as
     * a value.
     */
    protected static final Long UNRESOLVED = -1L;

    private List<FAFMappingDimensionDTO> dimensions;
    /**
     * 已通过校验的源维度取值 -> Excel行号
     */
    private final Map<String, Integer> sourceRows = new HashMap<>();
    private List<SuccessRowData> successDataRows = new ArrayList<>();
    private List<FailedRowData> failedDataRows = new ArrayList<>();
    private MappingUploadStatusEnum status;

    public MappingDataUploadDTO() {
    }

    public MappingDataUploadDTO(List<FAFMappingDimensionDTO> dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * 校验一行：编号须存在，源维度不能全为空，且不能与之前的行重复
     */
    public void validateAndAddRowData(List<Object> rowData, int excelRow) {
        List<String> errors = new ArrayList<>();
        List<Object> sourceValues = new ArrayList<>();
        boolean sourceEmpty = true;
        // rowData must hold at least one entry per dimension, in the same order as dimensions.
        for (int i = 0; i < dimensions.size(); i++) {
            FAFMappingDimensionDTO dimension = dimensions.get(i);
            Object value = rowData.get(i);
            if (UNRESOLVED.equals(value)) {
                errors.add(String.format(ResManager.loadKDString("维度“%s”的编号不存在", "MappingDataUploadDTO_0", "fi-psa-common"),
                    dimension.getName()));
            }
            if (dimension.getFieldNumber().startsWith("source")) {
                sourceValues.add(value);
                // Stays true only if every source value is empty, e.g. [0, null, ""]. An
                // unresolved -1 is not empty, so it counts as filled.
                sourceEmpty = sourceEmpty && isEmpty(value);
            }
        }
        if (sourceEmpty) {
            errors.add(ResManager.loadKDString("源维度不能为空", "MappingDataUploadDTO_1", "fi-psa-common"));
        } else if (errors.isEmpty()) {
            // putIfAbsent keeps the first row number: if rows 5 and 9 have equal sources, row 9
            // fails with a reference to row 5.
            Integer firstRow = sourceRows.putIfAbsent(sourceValues.toString(), excelRow);
            if (firstRow != null) {
                errors.add(String.format(ResManager.loadKDString("源维度与第%s行重复", "MappingDataUploadDTO_2", "fi-psa-common"), firstRow));
            }
        }
        if (errors.isEmpty()) {
            successDataRows.add(new SuccessRowData(rowData));
        } else {
            // All errors of one row are joined into a single FailedRowData message, separated by a
            // full-width semicolon.
            failedDataRows.add(new FailedRowData(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "MappingDataUploadDTO_3",
                "fi-psa-common"), excelRow, String.join("；", errors))));
        }
    }

    /**
     * Null, the empty string and any Number whose long value is 0 count as empty, matching the 0
     * that stands for a blank reference column.
     */
    protected static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
    }

    public List<SuccessRowData> getSuccessDataRows() {
        return successDataRows;
    }

    public void setSuccessDataRows(List<SuccessRowData> successDataRows) {
        this.successDataRows = successDataRows;
    }

    public List<FailedRowData> getFailedDataRows() {
        return failedDataRows;
    }

    public void setFailedDataRows(List<FailedRowData> failedDataRows) {
        this.failedDataRows = failedDataRows;
    }

    public MappingUploadStatusEnum getStatus() {
        return status;
    }

    public void setStatus(MappingUploadStatusEnum status) {
        this.status = status;
    }

    /**
     * 通过校验的一行数据
     */
    public static class SuccessRowData {
        private List<Object> successDataRows;

        public SuccessRowData() {
        }

        public SuccessRowData(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }

        public List<Object> getSuccessDataRows() {
            return successDataRows;
        }

        public void setSuccessDataRows(List<Object> successDataRows) {
            this.successDataRows = successDataRows;
        }
    }

    /**
     * 未通过校验的一行及原因
     */
    public static class FailedRowData {
        private String failMessage;

        public FailedRowData() {
        }

        public FailedRowData(String failMessage) {
            this.failMessage = failMessage;
        }

        public String getFailMessage() {
            return failMessage;
        }

        public void setFailMessage(String failMessage) {
            this.failMessage = failMessage;
        }
    }
}
