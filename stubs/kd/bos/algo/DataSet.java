// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.algo;

/** A forward-only set of rows. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    DataSet copy();

    DataSet top(int n);

    GroupbyDataSet groupBy(String[] fields);

    @Override
    void close();
}
