/*
 * Keeps a dotted name as an unmodifiable list of its parts and prints them joined by dots, e.g.
 * of("db", "t") prints db.t.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A dotted name such as db.table, kept as its parts.
 */
public class QualifiedName {

	private final List<String> parts;

	private QualifiedName(List<String> parts) {
		this.parts = Collections.unmodifiableList(parts);
	}

	public static QualifiedName of(String... parts) {
		// Arrays.asList gives a list backed by the varargs array.
		return new QualifiedName(Arrays.asList(parts));
	}

	public List<String> getParts() {
		return parts;
	}

	@Override
	public String toString() {
		return String.join(".", parts);
	}
}
