/*
 * Pairs a target line number with a callback, and reset() simply runs that callback.
 */
package kd.bos.script.jsengine.debug;

class KRunToLine {

	private Reset reset;
	private int lineNo;

	public KRunToLine(int lineNo, Reset reset) {
		this.lineNo = lineNo;
		this.reset = reset;
	}

	public void reset() {
		reset.reset();
	}

	public int getLineNo() {
		return lineNo;
	}

	interface Reset {

		public void reset();
	}
}
