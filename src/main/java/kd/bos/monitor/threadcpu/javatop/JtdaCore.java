/*
 * parse walks the dump line by line. A thread header opens a new StackTrace, lines starting with
 * "at" add frames to it, and a blank line closes it.
 */
package kd.bos.monitor.threadcpu.javatop;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A thread dump (jstack output) split into its threads: native thread id (as top -H lists it),
 * name and stack frames.
 */
public class JtdaCore {

	/**
	 * Group 1 is the quoted thread name and group 2 is the nid in hex or decimal; for example,
	 * nid=0x1a2b gives tid 6699.
	 */
	private static final Pattern HEADER = Pattern.compile("^\"(.*)\".*\\snid=(0x[0-9a-fA-F]+|\\d+)");

	public List<StackTrace> traces = new ArrayList<>();

	public static class StackTrace {
		public long tid;
		public String name;
		public List<String> stack = new ArrayList<>();
	}

	public static JtdaCore parse(List<String> lines) {
		JtdaCore core = new JtdaCore();
		StackTrace current = null;
		for (String line : lines) {
			Matcher m = HEADER.matcher(line);
			if (m.find()) {
				current = new StackTrace();
				current.name = m.group(1);
				String nid = m.group(2);
				current.tid = nid.startsWith("0x") ? Long.parseLong(nid.substring(2), 16) : Long.parseLong(nid);
				core.traces.add(current);
			} else if (current != null && line.trim().startsWith("at ")) {
				// The "at " prefix is cut off, so a stored frame starts with the method name;
				// other lines under a header, such as "- locked" lines, are skipped.
				current.stack.add(line.trim().substring(3));
			} else if (line.trim().isEmpty()) {
				// After a blank line, "at" lines are ignored until the next header, so stray
				// frames never attach to the previous thread.
				current = null;
			}
		}
		return core;
	}
}
