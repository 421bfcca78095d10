/*
 * Marker type: AbstractRow.persist returns rows of this type unchanged instead of copying them.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.Row;

public interface PersistedRow extends Row {
}
