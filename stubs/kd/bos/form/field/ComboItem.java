// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo list: caption and value. */
public class ComboItem {

    /**
     * This stub ignores both arguments, unlike the platform's ComboItem, which keeps its caption
     * and value.
     */
    public ComboItem(LocaleString caption, String value) {
    }
}
