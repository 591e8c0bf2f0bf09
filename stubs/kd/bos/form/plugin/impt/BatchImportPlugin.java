// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.ImportStartData;

/**
 * Base of the import plug-ins of a bill form. The import engine (ImportEngine) sets the form, asks the
 * plug-in for the import type and the key fields, hands it the bills before the save, and saves what it keeps.
 */
public class BatchImportPlugin {
    private String billFormId;

    /** The bill form being imported. */
    public String getBillFormId() {
        return billFormId;
    }

    void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The import type the page starts with: new bills by default. */
    public String getDefaultImportType() {
        return ImportStartData.ImportStartTypeEnum.NEW.getType();
    }

    /** The page controls locked during the import; a list the plug-in may add to. */
    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    /** The fields (comma separated) that match an imported bill to a stored one for override import. */
    public String getDefaultKeyFields() {
        return "billno";
    }

    /** Called with the bills of the file before they are saved; a plug-in may change or drop them. */
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }
}
