/*
 * Narrows AutoCloseable so close() throws no checked exception, letting lambdas serve as release
 * actions.
 */
package kd.bos.orm.query.hugein;

public interface AutoRelease extends AutoCloseable {

    @Override
    void close();

}
