/*
 * Serializable cube: its meta, its dimensions and lookup of a dimension by id.
 */
package kd.bos.algox.cube;

import java.io.Serializable;

public interface Cube extends Serializable {
	CubeMeta getMeta();

	Dimension[] getDimensions();

	Dimension getDimension(String dimId);
}
