/*
 * Adapts one property of one data entity into a column-value pair. Reads and writes go straight
 * through the property to the entity, so the pair holds no value of its own and always shows the
 * entity's current state.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public final class SyncColumnValuePair implements IColumnValuePair {
  private IDataEntityProperty _sp;
  private Object _dataEntity;
  private DbMetadataColumn _column;

  public SyncColumnValuePair() {
  }

  public SyncColumnValuePair(DbMetadataColumn column, IDataEntityProperty sp, Object dataEntity) {
    assert sp != null;
    assert dataEntity != null;

    this._column = column;
    this._sp = sp;
    this._dataEntity = dataEntity;
  }

  @Override
  public DbMetadataColumn getColumn() {
    return _column;
  }

  @Override
  public Object getValue() {
    return _sp.getValue(_dataEntity);
  }

  @Override
  public void setValue(Object value) {
    _sp.setValue(_dataEntity, value);
  }

  @Override
  public SyncColumnValuePair clone() {
    // Shallow copy: the copy shares the same property, entity and column, so setValue on either
    // one writes to the same entity.
    SyncColumnValuePair varCopy = new SyncColumnValuePair();
    varCopy._sp = _sp;
    varCopy._dataEntity = _dataEntity;
    varCopy._column = _column;
    return varCopy;
  }
}
