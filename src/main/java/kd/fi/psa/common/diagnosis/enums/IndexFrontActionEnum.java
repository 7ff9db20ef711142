/*
 * Holds the request codes sent to the value-tree control; there is no lookup by code, only
 * getCode.
 */
package kd.fi.psa.common.diagnosis.enums;

/**
 * 后台发给价值树前端控件的请求编码；SAVE、SUBMIT 也是控件的方法名
 */
public enum IndexFrontActionEnum {
    INIT("init"), PICKTOPINDEX("pickTopIndex"), PICKSUBINDEX("pickSubIndex"), SAVE("save"), SUBMIT("submit");

    private final String code;

    IndexFrontActionEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
