/*
 * collectSamples runs jstack on the given pid, adding -l when withLocks is set. It reads all of
 * the output into memory and hands the lines to JtdaCore.parse.
 */
package kd.bos.monitor.threadcpu.javatop;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes a thread dump of a process with the JDK's jstack.
 */
public class ThreadData {

	public JtdaCore collectSamples(String pid, boolean withLocks) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(jstack());
		if (withLocks) {
			cmd.add("-l");
		}
		cmd.add(pid);
		// stderr is merged into stdout, so a single read drains both streams. Any error text
		// simply fails to match a thread header.
		Process ps = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream(), "UTF-8"))) {
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}
		}
		// The process is waited for only after its output is drained. The exit code is not
		// checked, so a failed jstack usually yields a core with no threads.
		ps.waitFor();
		return JtdaCore.parse(lines);
	}

	private static String jstack() {
		File home = new File(System.getProperty("java.home"));
		File tool = new File(home, "bin/jstack");
		// If neither path exists, the path under java.home is still returned, and starting the
		// process then throws an IOException.
		if (!tool.exists() && home.getParentFile() != null) {
			// a JRE inside a JDK (Java 8)
			tool = new File(home.getParentFile(), "bin/jstack");
		}
		return tool.getPath();
	}
}
