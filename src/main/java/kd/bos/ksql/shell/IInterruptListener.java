package kd.bos.ksql.shell;

/**
 * Registered with KDStatement.addInterruptListener to be told of statements that are interrupted.
 */
public interface IInterruptListener {
}
