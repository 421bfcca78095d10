/*
 * Runs top once for the given pid and turns each row after the header into an array of thread id,
 * %CPU and %MEM text, which PerfCollectorService joins with stack traces. On IOException the rows
 * read so far are returned. The reader, the process streams and the process itself are closed or
 * destroyed in the finally block whether or not reading failed.
 */
package kd.bos.monitor.threadcpu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadCpuCollector implements Collector<List<String[]>> {

    private static Logger logger = LoggerFactory.getLogger(ThreadCpuCollector.class);


    @Override
    public String getName() {
        return "ThreadCpuCollector";
    }

    /**
     * The collector keeps no state between calls, so isStarted always reports false and start and
     * stop do nothing.
     */
    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    private void collector(String pid) {

    }

    public static void main(String[] args) {
        ThreadCpuCollector collector = new ThreadCpuCollector();

        collector.collector("1");
    }

    @Override
    public List<String[]> collect(CollectorTask task) {
        List<String[]> list = new ArrayList<String[]>();

        InputStreamReader isr = null;

        BufferedReader br = null;
        String pid = task.getPid();
        Process ps = null;
        try {
            // -b gives plain text, -H lists threads instead of processes, and -n 1 takes one
            // iteration so top exits by itself.
            String cmd = "top -b -p " + pid + " -H -n 1";
            ps = Runtime.getRuntime().exec(cmd);

            isr = new InputStreamReader(ps.getInputStream());
            br = new BufferedReader(isr);
            String line = null;
            boolean startinfo = false;
            while ((line = br.readLine()) != null) {
                // rows after the header line hold per-thread data
                if (line.indexOf("PID") >= 0) {
                    startinfo = true;
                    continue;
                }
                if (startinfo) {

                    // Tokens are runs of letters, digits, underscore and dot, so spaces and
                    // symbols such as % split fields; counting tokens from 1 picks columns by
                    // position only.
                    Pattern pattern = Pattern.compile("[A-Za-z0-9_.]+");
                    Matcher matcher = pattern.matcher(line);
                    int index = 1;
                    // columns 1, 9 and 10: thread id, %CPU, %MEM
                    String[] info = new String[3];
                    while (matcher.find()) {
                        if (index == 1 || index == 9 || index == 10) {
                            if (index == 1)
                                info[0] = matcher.group();
                            if (index == 9)
                                info[1] = matcher.group();
                            if (index == 10)
                                info[2] = matcher.group();
                        }
                        index++;
                    }
                    // Every line after the header is added, a blank one too, whose three slots
                    // stay null.
                    list.add(info);
                }
            }
        } catch (IOException iex) {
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

            // Only stdout was read, so the stdin and stderr pipes are closed here before destroy
            // ends top.
            if (ps != null) {
                try {
                    ps.getErrorStream().close();
                    ps.getOutputStream().close();
                } catch (IOException e) {
                    logger.error("close process streams error:" + e);
                }
                ps.destroy();
            }
        }
        return list;
    }

}
