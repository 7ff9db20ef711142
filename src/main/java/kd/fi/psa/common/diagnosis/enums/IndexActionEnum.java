/*
 * Maps each action code from the value-tree control to fully qualified handler and parameter class
 * names, made by prefixing the simple names with fixed package names. getEnumByCode matches codes
 * exactly, so case counts, and returns null for an unknown code. SAVE and SUBMIT share the
 * SaveEventParam class.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 价值树前端控件发给后台的操作：编码、处理类（formplugin.valuetree.event）与参数类（business.diagnosis.index.param）
 */
public enum IndexActionEnum {
    INIT("init", "InitEventAction", "EventParam"),
    SAVE("save", "SaveEventAction", "SaveEventParam"),
    SUBMIT("submit", "SubmitEventAction", "SaveEventParam"),
    SHOW_MESSAGE("showMessage", "ShowMessageEventAction", "ShowMessageEventParam"),
    OPEN_INDEX_MODEL("openIndexModel", "OpenIndexModelEventAction", "OpenIndexModelEventParam"),
    INDEXRELATION("indexRelation", "IndexRelationEventAction", "IndexRelationEventParam");

    private static final String EVENT_PACKAGE = "kd.fi.psa.formplugin.valuetree.event.";
    private static final String PARAM_PACKAGE = "kd.fi.psa.business.diagnosis.index.param.";

    private final String code;
    private final String eventClass;
    private final String paramClass;

    IndexActionEnum(String code, String eventClass, String paramClass) {
        this.code = code;
        this.eventClass = eventClass;
        this.paramClass = paramClass;
    }

    public String getCode() {
        return code;
    }

    public String getEventClassName() {
        // SAVE gives kd.fi.psa.formplugin.valuetree.event.SaveEventAction here, and its
        // getParamClassName gives kd.fi.psa.business.diagnosis.index.param.SaveEventParam.
        return EVENT_PACKAGE + eventClass;
    }

    public String getParamClassName() {
        return PARAM_PACKAGE + paramClass;
    }

    public static IndexActionEnum getEnumByCode(String code) {
        for (IndexActionEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
