// Stand-in for the host platform: a multi-language text field; its value is a LocaleString.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(LocaleString.class);
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
