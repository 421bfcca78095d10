/*
 * Command-line utility that updates a jar in place with the classes under bin/org. It copies the
 * jar into the bin directory, runs jar -uvf to add the org tree, copies the result back over the
 * source and deletes the temporary copy. Each step runs through Windows cmd and echoes its output.
 */
package org.mozilla.javascript;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import kd.bos.util.io.IO;

public class KRepackRhino {

		private static void cmd(String msg, String cmd) {
			try {
				IO.out.println(msg);
				IO.out.println(cmd);
				Process ps = Runtime.getRuntime().exec(cmd);
				// Process output is decoded as GBK and only standard output is read; a failure
				// prints its stack trace, and the next step still runs.
				BufferedReader br = new BufferedReader(new InputStreamReader(ps.getInputStream(), "GBK"));
				String line;
				while ((line = br.readLine()) != null) {
					IO.out.println(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			IO.out.println();
		}
		
		private static void repackage(String desc) {
			// Paths use backslashes because the commands go to cmd; driver is the drive prefix,
			// such as "C:", taken from bin's absolute path, because cd alone does not switch
			// drives.
			desc = desc.replace('/', '\\');
			String jarFile = new File(desc).getName();
			String cls = new File("bin").getAbsolutePath().replace('/', '\\');
			String driver = cls.substring(0, cls.indexOf(':') + 1);

			String cmd = "cmd /c copy " + desc +" "+cls;
			cmd("原始jar：" + desc, cmd);

			// The steps depend on order: the jar must be in bin before the update, and the copy
			// back must come before the delete.
			String cmd1 = "cmd /c cd " + cls + " & " + driver + " & jar -uvf " + jarFile + " org";
			cmd("更新jar：+org --> " + jarFile, cmd1);

			String cmd2 = "cmd /c copy " + cls + "\\" + jarFile + " "+desc;
			cmd("输出jar：" + desc, cmd2);

			String cmd3 = "cmd /c del " + cls + "\\" + jarFile;
			cmd("清除临时文件", cmd3);

			IO.out.println("-----------------------------------");
			IO.out.println("重新打包完成:" + jarFile);
			IO.out.println("请提交svn：/bos-lib/trd");
			IO.out.println("-----------------------------------");
		}
		
		public static void main(String[] args) {
			repackage("C:/bos-evn-dev/mservice/lib/trd/rhino-1.7.7.1.jar");
		}

}
