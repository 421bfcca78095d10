/*
 * A DbMetadataCollection of relations with no members of its own.
 */
package kd.bos.dataentity.metadata.database;

/**
 * 关联的集合
 */
public class DbMetadataRelationCollection extends DbMetadataCollection<DbMetadataRelation> {
	private static final long serialVersionUID = 6093541860542128376L;
}
