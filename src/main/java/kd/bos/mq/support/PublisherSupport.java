/*
 * Base for publishers that keeps whether the publisher is transactional and makes subclasses
 * supply begin, commit and rollback hooks; its byte-array publish and close do nothing unless
 * overridden.
 */
package kd.bos.mq.support;

import kd.bos.mq.MessagePublisher;

public abstract class PublisherSupport implements MessagePublisher {

    private boolean isTransactional;

    protected PublisherSupport(boolean isTransactional) {
        this.isTransactional = isTransactional;
    }

    protected abstract void _beginTrans();

    protected abstract void _commitTrans();

    protected abstract void _rollbackTrans();

    @Override
    public void publish(byte[] bytes) {

    }

    @Override
    public void close() {

    }

}
