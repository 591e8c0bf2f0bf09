// Stand-in for the host platform (kd.bos): a plain replacement that lets the plug-ins run, not the platform.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** One row of a DataSet. */
public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Date getDate(String field);
}
