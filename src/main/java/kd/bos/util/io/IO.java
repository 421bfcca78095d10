package kd.bos.util.io;

import java.io.PrintStream;

/**
 * The console streams.
 */
public class IO {

	public static final PrintStream out = System.out;
}
