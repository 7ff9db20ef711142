/*
 * Validates imported budget rows one at a time against the column list from
 * AgentIndexBudgetHelper, sorting each into the inherited success or failure lists. The column
 * list must be set, by constructor or setter, before validateAndAddRowData is called, and each row
 * must hold one value per column in the same order. The dimension values of rows that pass are
 * remembered, so a later row with the same values fails.
 */
package kd.fi.psa.business.base.budget.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.psa.common.base.dto.MappingDataUploadDTO;

/**
 * 预算明细Excel导入结果：逐行校验导入数据，分为成功行与失败行（含失败原因），行的存放同映射关系的导入结果。
 * 行数据按维度顺序排列，基础资料、辅助资料为ID（空为0，编号不存在为-1）；预算目标值维度编码为 btarget。
 */
public class AgentBudgetDataUploadDTO extends MappingDataUploadDTO {

    private static final String TARGET = "btarget";
    /**
     * Optional minus, an integer without leading zeros, and up to ten decimals: "-12.5" passes,
     * while "012" and "1." fail.
     */
    private static final String REGEX_DECIMALS = "^-?(?:[1-9]\\d*|0)(?:\\.\\d{1,10})?$";

    private List<AgentIndexBudgetDTO> dimensionDTOS;
    /**
     * 已通过校验的维度取值 -> Excel行号
     */
    private final transient Map<String, Integer> dimensionRows = new HashMap<>();

    public AgentBudgetDataUploadDTO() {
    }

    public AgentBudgetDataUploadDTO(List<AgentIndexBudgetDTO> dimensionDTOS) {
        this.dimensionDTOS = dimensionDTOS;
    }

    /**
     * 校验一行：编号须存在，维度不能全为空，预算目标值须为数值，且维度取值不能与之前的行重复
     */
    @Override
    public void validateAndAddRowData(List<Object> rowData, int excelRow) {
        List<String> errors = new ArrayList<>();
        List<Object> dimensionValues = new ArrayList<>();
        boolean allEmpty = true;
        for (int i = 0; i < dimensionDTOS.size(); i++) {
            AgentIndexBudgetDTO dimension = dimensionDTOS.get(i);
            // Values are read by position, so the row and the column list must line up.
            Object value = rowData.get(i);
            if (TARGET.equals(dimension.getNumber())) {
                // A missing target is an error too; the target is never part of the duplicate key.
                if (value == null || !String.valueOf(value).matches(REGEX_DECIMALS)) {
                    errors.add(ResManager.loadKDString("预算目标值只能为数值，小数点后最多保留十位", "AgentBudgetDataUploadDTO_0", "fi-psa-business"));
                }
                continue;
            }
            // UNRESOLVED marks a code that could not be found; the value still goes into the
            // duplicate key.
            if (UNRESOLVED.equals(value)) {
                errors.add(String.format(ResManager.loadKDString("维度“%s”的编号不存在", "AgentBudgetDataUploadDTO_1", "fi-psa-business"),
                    dimension.getName()));
            }
            dimensionValues.add(value);
            allEmpty = allEmpty && isEmpty(value);
        }
        // The duplicate check runs only when the row has no other error, so a failing row never
        // claims a dimension combination.
        if (allEmpty) {
            errors.add(ResManager.loadKDString("所有维度为空", "AgentBudgetDataUploadDTO_2", "fi-psa-business"));
        } else if (errors.isEmpty()) {
            // Key is the list's string form, e.g. [1001, 0, A]; putIfAbsent keeps the first row
            // number for later duplicates to report.
            Integer firstRow = dimensionRows.putIfAbsent(dimensionValues.toString(), excelRow);
            if (firstRow != null) {
                errors.add(String.format(ResManager.loadKDString("维度与第%s行重复", "AgentBudgetDataUploadDTO_3", "fi-psa-business"), firstRow));
            }
        }
        if (errors.isEmpty()) {
            getSuccessDataRows().add(new SuccessRowData(rowData));
        } else {
            // All errors of a row are joined into one message that begins with its Excel row
            // number.
            getFailedDataRows().add(new FailedRowData(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "AgentBudgetDataUploadDTO_4",
                "fi-psa-business"), excelRow, String.join("；", errors))));
        }
    }

    public List<AgentIndexBudgetDTO> getDimensionDTOS() {
        return dimensionDTOS;
    }

    public void setDimensionDTOS(List<AgentIndexBudgetDTO> dimensionDTOS) {
        this.dimensionDTOS = dimensionDTOS;
    }
}
