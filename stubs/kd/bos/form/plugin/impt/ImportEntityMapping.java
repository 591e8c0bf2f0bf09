// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

/** The columns an import file gives for one entity (the bill header or one entry), by field key. */
public class ImportEntityMapping {
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    /** Columns of this entity, keyed by field key. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** Mappings of the entries, keyed by entry key. */
    public Map<String, ImportEntityMapping> getEntries() {
        return entries;
    }

    /** One column: the field it fills and its caption in the file. */
    public static class ColInfo {
        private final String property;
        private final String displayName;

        public ColInfo(String property, String displayName) {
            this.property = property;
            this.displayName = displayName;
        }

        public String getProperty() {
            return property;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
