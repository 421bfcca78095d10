/*
 * Declares MCTenant as an interface with no methods or constants.
 */
package kd.bos.tenant;

public abstract interface MCTenant
{
}
