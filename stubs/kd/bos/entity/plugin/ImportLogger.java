// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/** Collects the messages of an import by file row, and counts the failed bills and the rows they cover. */
public class ImportLogger {
    private final List<String> messages = new ArrayList<>();
    private final List<Object> savedIds = new ArrayList<>();
    private int failCount;
    private int totalRows;

    /** A message on a row of the file. */
    public ImportLogger log(int rowIndex, String message) {
        messages.add(String.format("row %d: %s", rowIndex, message));
        return this;
    }

    /** An exception on a row of the file, with its stack trace. */
    public ImportLogger log(int rowIndex, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return log(rowIndex, trace.toString().trim());
    }

    /** Counts one failed bill. */
    public ImportLogger fail() {
        failCount++;
        return this;
    }

    /** Counts the rows of a bill that is done with (failed or saved). */
    public ImportLogger signTotalRow(int rows) {
        totalRows += rows;
        return this;
    }

    /** Records a bill the import saved. */
    public ImportLogger saved(Object pk) {
        savedIds.add(pk);
        return this;
    }

    public List<Object> getSavedIds() {
        return savedIds;
    }

    public List<String> getMessages() {
        return messages;
    }

    public int getFailCount() {
        return failCount;
    }

    public int getTotalRows() {
        return totalRows;
    }
}
