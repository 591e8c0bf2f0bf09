// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.algo;

/** A grouping under way: sums, then finish. */
public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
