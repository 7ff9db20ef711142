/*
 * Imports dimensions and measures from an OLAP source into an analysis system and writes a mapping
 * record for each one created. Both save methods first load the system's existing codes into a
 * set, then create each record and its mapping inside one required transaction. A duplicate code
 * is reported as a failure and skipped, while any runtime exception rolls back the whole batch and
 * stops the loop. The private helpers derive the codes, entity names and field prefixes from the
 * source enum: EPM uses "epm", and every other source uses "cm".
 */
package kd.fi.psa.common.base.handle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.psa.common.base.dto.DimensionDTO;
import kd.fi.psa.common.base.dto.MemberDTO;
import kd.fi.psa.common.base.dto.ResultDTO;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.enums.MeasureTypeEnum;
import kd.fi.psa.common.base.enums.OlapFromServiceEnum;
import kd.fi.psa.common.base.olap.OlapServerDimemsionMetaInfo;
import kd.fi.psa.common.base.template.FAFFrameworkTemplate;

/**
 * 从预算(epm)、合并(bcm)导入维度与度量，并记录与来源的映射
 */
public class DataImportFactoryBuilder {

    /**
     * 多维维度导入为分析体系的维度：编码为 来源_维度编码（小写，至多25位），体系中已存在的编码记为失败
     */
    public static ResultDTO saveDimension(OlapFromServiceEnum serviceEnum, List<OlapServerDimemsionMetaInfo> dims,
                                          Long analysisSystemId, Long systemId, String systemNumber) {
        ResultDTO result = new ResultDTO();
        // Holds the codes already in this system and grows with each code created here, so two
        // source dimensions that truncate to the same code also clash.
        Set<String> numbers = existNumbers("psa_dimension", analysisSystemId);
        try (TXHandle tx = TX.required()) {
            try {
                for (OlapServerDimemsionMetaInfo dim : dims) {
                    // Source code plus "_" plus dimension code, cut to 25 characters, then
                    // lowercased. If the source code were ab and the dimension Account, the code
                    // would be ab_account.
                    String number = cut(serviceEnum.getCode() + "_" + dim.getNumber(), 25);
                    // Set.add returns false for a code already present, which records a failure
                    // instead of saving.
                    if (!numbers.add(number)) {
                        result.fail(String.format(ResManager.loadKDString("维度编码“%s”已存在", "DataImportFactoryBuilder_0", "fi-psa-common"), number));
                        continue;
                    }
                    DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("psa_dimension");
                    dimension.set("number", number);
                    dimension.set("name", new LocaleString(dim.getName()));
                    dimension.set("system", analysisSystemId);
                    dimension.set("dimensiontype", FAFDimensionTypeEnum.DATABASE.getCode());
                    dimension.set("dimensionsource", dim.getDimEntityName());
                    dimension.set("systemsource", sourceType(serviceEnum).getCode());
                    // Each imported dimension gets two field rows, for number and name, taken from
                    // the framework template.
                    DynamicObjectCollection fields = dimension.getDynamicObjectCollection("dimensionentryentity");
                    addField(fields, "number", FAFFrameworkTemplate.getNumber());
                    addField(fields, "name", FAFFrameworkTemplate.getName());
                    SaveServiceHelper.save(new DynamicObject[]{dimension});

                    DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(mappingEntity(serviceEnum, false));
                    mapping.set("analysis_system", analysisSystemId);
                    // Field names depend on the source: epmmodel and epmdimension for EPM, cmmodel
                    // and cmdimension otherwise.
                    mapping.set(prefix(serviceEnum) + "model", systemId);
                    mapping.set(prefix(serviceEnum) + "dimension", dim.getId());
                    mapping.set("dimension", dimension);
                    SaveServiceHelper.save(new DynamicObject[]{mapping});
                    result.setSuccess(result.getSuccess() + 1);
                }
            } catch (RuntimeException e) {
                // Marking rollback undoes every dimension and mapping saved earlier in the loop.
                // The success count is not reset, so callers must check the interrupt flag before
                // trusting it.
                tx.markRollback();
                result.setExceptionInterrupt(true);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    /**
     * 各维度所选成员的每种组合导入为一个度量：编码为 来源_成员编码…（小写），名称为成员名称以"_"相连
     */
    public static ResultDTO saveMeasure(OlapFromServiceEnum serviceEnum, List<DimensionDTO> dims,
                                        Long analysisSystemId, Long systemId, String systemNumber) {
        ResultDTO result = new ResultDTO();
        Set<String> numbers = existNumbers("psa_measure", analysisSystemId);
        // Builds the Cartesian product of members across dimensions, in dimension order. For
        // example, members {a,b} and {x} give [a,x] and [b,x]; sizes 2 and 3 give 6 combinations.
        // A dimension with no members empties the product. No dimensions leaves only the starting
        // empty list.
        List<List<MemberDTO>> combinations = new ArrayList<>();
        combinations.add(new ArrayList<>());
        for (DimensionDTO dim : dims) {
            List<List<MemberDTO>> next = new ArrayList<>();
            for (List<MemberDTO> combination : combinations) {
                for (MemberDTO member : dim.getMembers()) {
                    List<MemberDTO> extended = new ArrayList<>(combination);
                    extended.add(member);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (List<MemberDTO> combination : combinations) {
                    // Skips the single empty combination left when dims is empty.
                    if (combination.isEmpty()) {
                        continue;
                    }
                    // For members A (name 甲) and B (name 乙), the code becomes source code_A_B and
                    // the name 甲_乙.
                    StringBuilder number = new StringBuilder(serviceEnum.getCode());
                    StringBuilder name = new StringBuilder();
                    for (MemberDTO member : combination) {
                        number.append('_').append(member.getNumber());
                        name.append(name.length() == 0 ? "" : "_").append(member.getName());
                    }
                    // Codes are cut to 50 characters before lowercasing, so long combinations that
                    // share a prefix collapse to one code, and all but the first fail as
                    // duplicates.
                    String measureNumber = cut(number.toString(), 50);
                    if (!numbers.add(measureNumber)) {
                        result.fail(String.format(ResManager.loadKDString("度量编码“%s”已存在", "DataImportFactoryBuilder_1", "fi-psa-common"), measureNumber));
                        continue;
                    }
                    DynamicObject measure = BusinessDataServiceHelper.newDynamicObject("psa_measure");
                    measure.set("number", measureNumber);
                    measure.set("name", new LocaleString(name.toString()));
                    measure.set("system", analysisSystemId);
                    measure.set("measuretype", MeasureTypeEnum.ORDINARY.getCode());
                    measure.set("systemsource", sourceType(serviceEnum).getCode());
                    SaveServiceHelper.save(new DynamicObject[]{measure});

                    DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject(mappingEntity(serviceEnum, true));
                    mapping.set("analysis_system", analysisSystemId);
                    mapping.set(prefix(serviceEnum) + "model", systemId);
                    mapping.set("measure", measure);
                    DynamicObjectCollection entry = mapping.getDynamicObjectCollection("entryentity");
                    // Row i pairs dimension i with member i. This relies on each combination
                    // keeping the order of dims.
                    for (int i = 0; i < combination.size(); i++) {
                        DynamicObject row = entry.addNew();
                        row.set(prefix(serviceEnum) + "dimension", dims.get(i).getId());
                        row.set("member", combination.get(i).getId());
                        row.set("membernumber", combination.get(i).getNumber());
                    }
                    SaveServiceHelper.save(new DynamicObject[]{mapping});
                    result.setSuccess(result.getSuccess() + 1);
                }
            } catch (RuntimeException e) {
                // Same rollback rule as for dimensions: earlier measures and mappings are undone,
                // and the message and interrupt flag are returned.
                tx.markRollback();
                result.setExceptionInterrupt(true);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    /**
     * 删除度量时一并删除其多维度量映射
     */
    public static void deleteMeasureMapping(OlapFromServiceEnum serviceEnum, Set<Long> measureIds) {
        // The mapping entity is chosen by source, so mappings of the other source are left
        // untouched.
        DeleteServiceHelper.delete(mappingEntity(serviceEnum, true), new QFilter("measure", "in", measureIds).toArray());
    }

    private static void addField(DynamicObjectCollection fields, String number, String name) {
        DynamicObject row = fields.addNew();
        row.set("fieldnumber", number);
        row.set("fieldname", name);
        row.set("datatype", "5");
    }

    private static Set<String> existNumbers(String entity, Long analysisSystemId) {
        Set<String> numbers = new HashSet<>();
        // Only codes within this analysis system count as existing; other systems may reuse them.
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter("system", "=", analysisSystemId).toArray())) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static String cut(String number, int length) {
        // Truncates, then lowercases with the English locale so the result does not depend on the
        // default locale. For example, cut("EPM_ACCOUNT", 5) is "epm_a".
        return number.substring(0, Math.min(number.length(), length)).toLowerCase(Locale.ENGLISH);
    }

    private static ImportSystemSourceTypeEnum sourceType(OlapFromServiceEnum serviceEnum) {
        // Any source other than EPM is treated as BCM.
        return OlapFromServiceEnum.EPM == serviceEnum ? ImportSystemSourceTypeEnum.EPM : ImportSystemSourceTypeEnum.BCM;
    }

    private static String prefix(OlapFromServiceEnum serviceEnum) {
        return OlapFromServiceEnum.EPM == serviceEnum ? "epm" : "cm";
    }

    private static String mappingEntity(OlapFromServiceEnum serviceEnum, boolean measure) {
        // For example, EPM with measure true gives psa_epmmeasuremapping, and a non-EPM dimension
        // gives psa_cmdimmapping.
        return "psa_" + prefix(serviceEnum) + (measure ? "measuremapping" : "dimmapping");
    }
}
