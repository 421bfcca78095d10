/*
 * Runs the JDK's jmap -histo against a process id and turns each histogram row into a Meminfo,
 * returned inside a CollectResult. On Linux it first runs /bin/ls on the configured JDK directory
 * and reads only its error stream to decide whether the path exists. Failures are reported as a
 * CollectResult carrying a message rather than as thrown exceptions. The isr and br locals are
 * reused by both the ls stage and the jmap stage, and each stage closes them in its own finally
 * block.
 */
package kd.bos.monitor.objmem.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.monitor.objmem.CollectResult;
import kd.bos.monitor.objmem.CollectTask;
import kd.bos.monitor.objmem.MemInfoCollector;
import kd.bos.monitor.objmem.Meminfo;
import kd.bos.monitor.threadcpu.OSinfo;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSMemInfoCollector implements MemInfoCollector {
	
	private static Logger logger = LoggerFactory.getLogger(OSMemInfoCollector.class);
	
	@Override
	public CollectResult getMemInfo(CollectTask task) {
		InputStreamReader isr = null;
		BufferedReader br = null;
		int pid = task.pid;
		String cmdPath = task.cmdPath;
		
		if (StringUtils.isEmpty(cmdPath))
			return new CollectResult("请配置JAVA_HOME(不需要重启节点)");
		
		// The trailing slash lets "bin/jmap" be appended directly, so "/opt/jdk" becomes
		// "/opt/jdk/bin/jmap".
		if (!cmdPath.endsWith("/"))
			cmdPath += "/";
		
		boolean pathcheck = true;
		if (OSinfo.isLinux()) {
			try {
				String[] cmd = { "/bin/ls", cmdPath };
				Process ps = Runtime.getRuntime().exec(cmd);
				isr = new InputStreamReader(ps.getErrorStream());
				br = new BufferedReader(isr);
				String line = null;
				while ((line = br.readLine()) != null) {
					// Only an ls error line containing "cannot access" marks the path as missing;
					// any other error output leaves pathcheck true.
					if (line.indexOf("cannot access") >= 0) {
						pathcheck = false;
					}
				}
			} catch (IOException iex) {
				pathcheck = false;
				iex.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException e) {
					logger.error("close br error:" + e);
				}
				try {
					if (isr != null)
						isr.close();
				} catch (IOException e) {
					logger.error("close isr error:" + e);
				}
			}
			if (!pathcheck)
				return new CollectResult(cmdPath + "路径不存在");
		}
		
		List<Meminfo> list = new ArrayList<Meminfo>();

		// After trim the argument is "-histo:live" for live tasks and "-histo" otherwise, passed
		// as a single array element.
		String params = " -histo";
		if (task.live)
			params += ":live ";
		else
			params += " ";

		try {
			String[] cmd = { cmdPath + "bin/jmap", params.trim(), String.valueOf(pid) };
			Process ps = Runtime.getRuntime().exec(cmd);
			isr = new InputStreamReader(ps.getInputStream());
			br = new BufferedReader(isr);
			String line = null;
			boolean startinfo = false;
			while ((line = br.readLine()) != null) {
				// Lines up to and including the dashed separator are header text and are skipped.
				if (line.indexOf("--------------") >= 0) {
					startinfo = true;
					continue;
				}
				// A line with "Total" and no colon is the summary row and is dropped, while
				// numbered rows such as "1:" are kept even if a class name contains "Total".
				if (startinfo && (line.indexOf("Total") < 0 || line.indexOf(":") >= 0)) {
					// columns: num, #instances, #bytes, class name
					Pattern pattern = Pattern.compile("[\\S]+");
					Matcher matcher = pattern.matcher(line);
					// Tokens are counted from 1, so the row "1: 500 24000 [B" yields instances
					// 500, bytes 24000 and clsName "[B".
					int index = 1;
					Meminfo info = new Meminfo();
					while (matcher.find()) {
						if (index == 2)
							info.instances = Integer.parseInt(matcher.group());
						if (index == 3)
							info.bytes = Long.parseLong(matcher.group());
						if (index == 4)
							info.clsName = matcher.group();
						index++;
					}
					list.add(info);
				}
			}
		} catch (IOException iex) {
			iex.printStackTrace();
			// If the IOException happens after some rows were parsed, the partial list is returned
			// instead of an error.
			if (list.isEmpty())
				return new CollectResult("jmap执行失败:" + iex.getMessage());
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				logger.error("close br error:" + e);
			}
			try {
				if (isr != null)
					isr.close();
			} catch (IOException e) {
				logger.error("close isr error:" + e);
			}
		}
		return new CollectResult(list);
	}

}
