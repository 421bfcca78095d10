/*
 * Base for named database metadata elements; the name is what DbMetadataCollection matches on.
 */
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

public abstract class DbMetadataBase {
  private String name;

  /**
   * 初始化<see cref="DbMetadataBase"/>的新实例。
   */
  public DbMetadataBase() {
  }

  /**
   * 初始化<see cref="DbMetadataBase"/>的新实例。
   *
   * @param name 名称。
   */
  public DbMetadataBase(String name) {
    // Only this constructor rejects a null or empty name; the no-argument constructor and setName
    // accept any value.
    if (StringUtils.isEmpty(name)) {
      throw new ORMDesignException("??????",
          ResManager.loadKDString("创建表结构元素失败，名称不能为空！", "014009000001695",
              SubSystemType.SL));
    }

    setName(name);
  }

  /**
   * 名称
   */
  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }
}
