/* Stand-in for the host platform: a multi-language text field. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
        setDefValue(null);
    }
}
