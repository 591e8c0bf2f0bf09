// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.form.plugin;

/** Start data of an import; holds the import types. */
public class ImportStartData {

    /** Import type: new adds every bill, override updates the bills matched on the key fields. */
    public enum ImportStartTypeEnum {
        NEW("new"),
        OVERRIDE("override");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
