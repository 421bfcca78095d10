/*
 * Entry point that creates a named JobSession.
 */
package kd.bos.algox;

public class AlgoX {

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
