/*
 * Defines how a row is written and read against a RowMeta, with a flush hook that does nothing
 * here; the nested Factory returns a new RawRowSerde from get and raw, or a JavaRowSerde from
 * java.
 */
package kd.bos.algo.serde;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class RowSerde {

	public abstract void write(RowMeta rowMeta, Row row, DataOutputStream out);

	public abstract Row read(RowMeta rowMeta, DataInputStream in);
	
	public void flush(OutputStream out) {
		
	}

	public static class Factory {
		
		public static RowSerde get(RowMeta rowMeta) {
			return new RawRowSerde();
		}
		
		public static RowSerde java() {
			return new JavaRowSerde();
		}
		
		public static RowSerde raw() {
			return new RawRowSerde();
		}
	}

}
