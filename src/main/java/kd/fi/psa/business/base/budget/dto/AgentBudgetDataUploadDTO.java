package kd.fi.psa.business.base.budget.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.common.base.enums.MappingUploadStatusEnum;

/**
 * 预算明细Excel导入结果：逐行校验导入数据，分为成功行与失败行（含失败原因）。
 * 行数据按维度顺序排列，基础资料、辅助资料为ID（空为0，编号不存在为-1）；预算目标值维度编码为 btarget。
 */
public class AgentBudgetDataUploadDTO {

    private static final Long UNRESOLVED = -1L;
    private static final String TARGET = "btarget";
    private static final String REGEX_DECIMALS = "^-?(?:[1-9]\\d*|0)(?:\\.\\d{1,10})?$";

    private List<AgentIndexBudgetDTO> dimensionDTOS;
    /**
     * 已通过校验的维度取值 -> Excel行号
     */
    private final transient Map<String, Integer> dimensionRows = new HashMap<>();
    private List<SuccessRowData> successDataRows = new ArrayList<>();
    private List<FailedRowData> failedDataRows = new ArrayList<>();
    private MappingUploadStatusEnum status;

    public AgentBudgetDataUploadDTO() {
    }

    public AgentBudgetDataUploadDTO(List<AgentIndexBudgetDTO> dimensionDTOS) {
        this.dimensionDTOS = dimensionDTOS;
    }

    /**
     * 校验一行：编号须存在，维度不能全为空，预算目标值须为数值，且维度取值不能与之前的行重复
     */
    public void validateAndAddRowData(List<Object> rowData, int excelRow) {
        List<String> errors = new ArrayList<>();
        List<Object> dimensionValues = new ArrayList<>();
        boolean allEmpty = true;
        for (int i = 0; i < dimensionDTOS.size(); i++) {
            AgentIndexBudgetDTO dimension = dimensionDTOS.get(i);
            Object value = rowData.get(i);
            if (TARGET.equals(dimension.getNumber())) {
                if (value == null || !String.valueOf(value).matches(REGEX_DECIMALS)) {
                    errors.add(ResManager.loadKDString("预算目标值只能为数值，小数点后最多保留十位", "AgentBudgetDataUploadDTO_0", "fi-psa-business"));
                }
                continue;
            }
            if (UNRESOLVED.equals(value)) {
                errors.add(String.format(ResManager.loadKDString("维度“%s”的编号不存在", "AgentBudgetDataUploadDTO_1", "fi-psa-business"),
                    dimension.getName()));
            }
            dimensionValues.add(value);
            allEmpty = allEmpty && isEmpty(value);
        }
        if (allEmpty) {
            errors.add(ResManager.loadKDString("所有维度为空", "AgentBudgetDataUploadDTO_2", "fi-psa-business"));
        } else if (errors.isEmpty()) {
            Integer firstRow = dimensionRows.putIfAbsent(dimensionValues.toString(), excelRow);
            if (firstRow != null) {
                errors.add(String.format(ResManager.loadKDString("维度与第%s行重复", "AgentBudgetDataUploadDTO_3", "fi-psa-business"), firstRow));
            }
        }
        if (errors.isEmpty()) {
            successDataRows.add(new SuccessRowData(rowData));
        } else {
            failedDataRows.add(new FailedRowData(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "AgentBudgetDataUploadDTO_4",
                "fi-psa-business"), excelRow, String.join("；", errors))));
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof Number && ((Number) value).longValue() == 0L;
    }

    public List<AgentIndexBudgetDTO> getDimensionDTOS() {
        return dimensionDTOS;
    }

    public void setDimensionDTOS(List<AgentIndexBudgetDTO> dimensionDTOS) {
        this.dimensionDTOS = dimensionDTOS;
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
