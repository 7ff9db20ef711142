/* Stand-in for the host platform: the compare types of filter rows, by id. */
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="), NOTEQUAL("83", "!="), IN("17", "in"), NOTIN("18", "not in"), ISNULL("36", "is null"),
    ISNOTNULL("37", "is not null"), GREATER("11", ">"), GREATEROREQUAL("12", ">="), LESS("13", "<"), LESSOREQUAL("14", "<="),
    LIKE("59", "like"), CHECKBOXEQUAL("105", "="), CHECKBOXIN("108", "in"), COMBOBOXISNULL("110", "is null");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    public String getOperator() {
        return operator;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
