/*
 * Hands debug results from the script thread to a waiting consumer through a one-slot blocking
 * queue. onStepBack publishes a result, peek looks without removing, take blocks until one
 * arrives, and poll waits up to a timeout. Interrupts are rethrown unchecked.
 */
package kd.bos.script.jsengine.debug;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.script.debug.DebugExecutor;
import kd.bos.script.debug.DebugResult;
import kd.bos.script.debug.DebugStepBack;

public class QueueDebugCallBack implements DebugStepBack {
    private BlockingQueue<DebugResult> queue = new LinkedBlockingQueue<DebugResult>(1);

    @Override
    public void onStepBack(DebugResult ret, DebugExecutor executor) {
        // The capacity is one, so an unconsumed result is logged and dropped before the new one
        // goes in; without the clear, add would throw IllegalStateException on the full queue.
        if (!queue.isEmpty()) {
            //应该不会出现
            System.err.println("[debug-warning] clear stepback: " + queue.iterator().next());
            System.err.println("[debug-warning] replace with: " + ret);
            queue.clear();
        }
        queue.add(ret);
    }

    @Override
    public DebugResult peek() {
        return queue.peek();
    }

    @Override
    public DebugResult take() {
        try {
            return queue.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public DebugResult poll(long timeout, TimeUnit unit) {
        try {
            return queue.poll(timeout, unit);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
