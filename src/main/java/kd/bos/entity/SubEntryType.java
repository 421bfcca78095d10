package kd.bos.entity;

/**
 * Marker type the ORM looks up by name (ORMConfiguration): an entry nested in an entry.
 */
public class SubEntryType extends EntryType {

	public SubEntryType() {
	}

	public SubEntryType(String name) {
		super(name);
	}
}
