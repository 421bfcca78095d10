/*
 * Lists database metadata elements and finds them by name, ignoring case, remembering the index of
 * the last hit so repeated lookups of the same name skip the scan.
 */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.exception.OrmException;

public class DbMetadataCollection<T extends DbMetadataBase> extends ArrayList<T> {
  /**
   * serialVersionUID
   */
  private static final long serialVersionUID = 1588154348774619272L;

  /**
   * Get the item
   */
  public final T getItem(String name) {
    T value = null;
    RefObject<T> valueRef = new RefObject<>(value);
    // A miss throws OrmException instead of returning null.
    boolean tmpVar = TryGetValue(name, valueRef);
    value = valueRef.argvalue;
    if (tmpVar) {
      return value;
    } else {
      throw new OrmException("DbMetadataCollection.getItem",
          "KeyNotFoundException");
    }
  }

  private int _lastIndex = -1;

  public final boolean TryGetValue(String name, RefObject<T> value) {
    if (name != null) {
      name = name.toLowerCase();
      // The cached index is tried first and re-checked against the current size, because the list
      // may have shrunk. A hit there leaves the cache unchanged.
      if (_lastIndex >= 0 && _lastIndex < size()) {
        value.argvalue = get(_lastIndex);
        if (value.argvalue.getName().toLowerCase().equals(name)) {
          return true;
        }
      }

      for (int i = 0; i < size(); i++) {
        value.argvalue = get(i);
        if (value.argvalue.getName().toLowerCase().equals(name)) {
          _lastIndex = i;
          return true;
        }
      }
    }

    // A null name, or no match, leaves the RefObject holding null.
    value.argvalue = null;
    return false;
  }
}
