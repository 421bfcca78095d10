/*
 * A serializable description of a data source that reports the RowMeta of the rows it supplies.
 */
package kd.bos.algo;

import java.io.Serializable;

public interface Input extends Serializable {
    RowMeta getRowMeta();
}
