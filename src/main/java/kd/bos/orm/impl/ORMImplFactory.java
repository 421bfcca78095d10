/*
 * Builds an ORMImplBase from a static version switch that starts as snapshot; setVersion affects
 * only later createORMImpl calls.
 */
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORMHint;

public class ORMImplFactory {
    public enum Version
    {
        standard,
        snapshot
    };
	private static Version version = Version.snapshot;
	public static void setVersion(Version version)
	{
		ORMImplFactory.version = version; 
	}
	
	public static ORMImplBase createORMImpl(Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint)
	{
		switch (version)
		{
		case snapshot:
			return new ORMImplSnapshot(entityTypeCache, ormHint);
		default:
			// Only standard reaches here, giving ORMImplStandard.
			return new ORMImplStandard(entityTypeCache, ormHint);
		}
	}
}
