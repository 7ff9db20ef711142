/*
 * Seeds each newly inserted analysis system with default org and period dimensions and an amount
 * measure, and, when the save runs with option bytemplate set to "true", a default model and its
 * tables. beginOperationTransaction collects entities not loaded from the database into
 * newSystems, and endOperationTransaction, which must run after it, creates and saves the defaults
 * for them, so saving an existing system adds nothing. Results go back to the caller through the
 * interaction context's custom parameters.
 */
package kd.fi.psa.business.base.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.system.ModelMarks;
import kd.fi.psa.common.base.enums.ModelVersionEnum;
import kd.fi.psa.common.base.template.FAFFrameworkTemplate;

/**
 * 分析体系保存操作插件：新建的分析体系生成默认维度(组织、期间)与默认度量(金额)；
 * 按模板新建(bytemplate=true)时再生成默认分析模型并创建其数据表，并经交互上下文返回 systemId、modelId、createTabelFlag。
 */
public class AnalysisSystemSaveOp extends AbstractOperationServicePlugIn {

    private final List<DynamicObject> newSystems = new ArrayList<>();

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject system : e.getDataEntities()) {
            if (!system.getDataEntityState().getFromDatabase()) {
                newSystems.add(system);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Several new systems in one save write the same keys, so the context ends up holding the
        // last system's ids.
        Map<String, String> context = getOperationResult().getInteractionContext().getCustShowParameter();
        for (DynamicObject system : newSystems) {
            DynamicObject org = newDimension(system, "org", ResManager.loadKDString("组织", "AnalysisSystemSaveOp_0", "fi-psa-opplugin"), "1", "bos_org");
            DynamicObject period = newDimension(system, "period", ResManager.loadKDString("期间", "AnalysisSystemSaveOp_1", "fi-psa-opplugin"), "4", "bd_period");
            DynamicObject amount = BusinessDataServiceHelper.newDynamicObject("psa_measure");
            amount.set("number", "amount");
            amount.set("name", new LocaleString(ResManager.loadKDString("金额", "AnalysisSystemSaveOp_2", "fi-psa-opplugin")));
            amount.set("system", system);
            amount.set("isdefault", Boolean.TRUE);
            amount.set("measuretype", "1");
            // Dimensions and measure are saved before the model, which references them in its
            // entries.
            SaveServiceHelper.save(new DynamicObject[]{org, period, amount});
            context.put("systemId", String.valueOf(system.getPkValue()));
            // Any other option value, including none, skips model and table creation and leaves
            // modelId and createTabelFlag unset.
            if ("true".equals(getOption().getVariableValue("bytemplate"))) {
                DynamicObject model = newModel(system, new DynamicObject[]{org, period}, amount);
                context.put("modelId", String.valueOf(model.getPkValue()));
                context.put("createTabelFlag", String.valueOf(createTable(model)));
            }
        }
    }

    private static DynamicObject newDimension(DynamicObject system, String number, String name, String type, String source) {
        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
        dimension.set("number", number);
        dimension.set("name", new LocaleString(name));
        dimension.set("system", system);
        dimension.set("isdefault", Boolean.TRUE);
        dimension.set("dimensiontype", type);
        dimension.set("dimensionsource", source);
        // 期间维度按期间所属的期间类型分组
        DynamicObject period = "bd_period".equals(source) ? QueryServiceHelper.queryOne(source, "periodtype", null) : null;
        // queryOne runs with no filter or order and takes one period row; if bd_period has none,
        // the grouping fields stay unset.
        if (period != null) {
            dimension.set("typefield", "periodtype");
            dimension.set("grouptype", "bd_period_type");
            dimension.set("group", period.getLong("periodtype"));
        }
        DynamicObjectCollection fields = dimension.getDynamicObjectCollection("dimensionentryentity");
        // Each dimension gets two text rows taken from the template's number and name fields.
        for (String[] field : new String[][]{{"number", FAFFrameworkTemplate.getNumber()}, {"name", FAFFrameworkTemplate.getName()}}) {
            DynamicObject row = fields.addNew();
            row.set("fieldnumber", field[0]);
            row.set("fieldname", field[1]);
            row.set("datatype", "5");
        }
        return dimension;
    }

    private static DynamicObject newModel(DynamicObject system, DynamicObject[] dimensions, DynamicObject measure) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        // The model reuses the system's number and name, which createTable then checks as the
        // table number and name.
        model.set("number", system.getString("number"));
        model.set("name", new LocaleString(system.getString("name")));
        model.set("analysis_system", system);
        // 如分析模型新建时：默认标记与新版本
        model.set("marks", ModelMarks.defaultMarks());
        model.set("version", ModelVersionEnum.new_version.getCodeStr());
        DynamicObjectCollection dimensionEntry = model.getDynamicObjectCollection("dimension_entry");
        // Array order decides necessity_dim, so callers must pass org before period.
        for (int i = 0; i < dimensions.length; i++) {
            DynamicObject row = dimensionEntry.addNew();
            row.set("dimension", dimensions[i]);
            // 组织为"0"，期间为"1"
            row.set("necessity_dim", String.valueOf(i));
        }
        model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure);
        // Saved before createTable so the model is stored when its tables are built.
        SaveServiceHelper.save(new DynamicObject[]{model});
        return model;
    }

    /**
     * 如分析模型的"创建数据表"：以模型编号、名称建表；编号、名称不合要求或建表失败时返回 false
     */
    private static boolean createTable(DynamicObject model) {
        String number = model.getString("number");
        String name = model.getString("name");
        // Number must be 1 to 14 lowercase letters, digits or underscores and not end in "_d", and
        // name at most 19 characters; a system numbered "SYS01" fails on uppercase and "fin_d" on
        // the suffix, so the flag is "false" and no table is built.
        if (!number.matches("[0-9a-z_]{1,14}") || number.endsWith("_d") || name.length() > 19) {
            return false;
        }
        try {
            ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(model);
            dynamic.setTableNumber(number);
            dynamic.setTableName(name);
            dynamic.createTable();
            dynamic.saveChange();
            return true;
        } catch (KDBizException ex) {
            return false;
        }
    }
}
