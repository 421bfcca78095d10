/*
 * Base for named metadata objects whose equality and hash code are driven by the name that
 * subclasses supply. Subclasses extend isEquals and createHashCode with their own parts. It also
 * carries a DbIgnore flag, exposed to script and as a simple property named DbIgnore.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.script.annotations.KSMethod;

public abstract class DynamicMetadata
  implements IMetadata, Serializable
{
  private static final long serialVersionUID = 7682893057528279434L;
  private boolean isDbIgnore;
  
  protected DynamicMetadata() {}
  
  public abstract String getName();
  
  /**
   * The exact class must match, so a subclass never equals a sibling or base instance with the
   * same name; only then is isEquals called, which lets overrides cast safely.
   */
  public boolean equals(Object obj)
  {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() == getClass()) {
      return isEquals(obj);
    }
    return false;
  }
  
  protected boolean isEquals(Object obj)
  {
    return StringUtils.equals(getName(), ((DynamicMetadata)obj).getName());
  }
  
  public int hashCode()
  {
    return createHashCode();
  }
  
  /**
   * A null name hashes to 0; subclasses XOR their own parts onto this value.
   */
  public int createHashCode()
  {
    if (getName() == null) {
      return 0;
    }
    return getName().hashCode();
  }
  
  @KSMethod
  @SimplePropertyAttribute(name="DbIgnore")
  public boolean isDbIgnore()
  {
    return this.isDbIgnore;
  }
  
  public void setDbIgnore(boolean value)
  {
    this.isDbIgnore = value;
  }
  
  /**
   * Shallow copy from Object.clone; subclasses call this first and then deep-copy their own type
   * fields.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
