/*
 * Supplies a Lang value through a single get method.
 */
package kd.bos.lang;

public abstract interface LangHolder
{
  public abstract Lang get();
}
