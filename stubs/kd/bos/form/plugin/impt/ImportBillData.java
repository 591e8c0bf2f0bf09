// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill of an import file: its data (header keys and entry arrays), its rows in the file and its mapping. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.entityMapping = entityMapping;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    /** The data; plug-ins change it in place and the engine saves what is left. */
    public JSONObject getData() {
        return data;
    }

    /** First row of the bill in the file (1-based). */
    public int getStartIndex() {
        return startIndex;
    }

    /** Last row of the bill in the file. */
    public int getEndIndex() {
        return endIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
