/*
 * Lifecycle service that runs MQInit.init on start; started is set in finally, so it reads true
 * even when init throws.
 */
package kd.bos.mq.init;

import kd.bos.framework.lifecycle.Service;

public class MQService implements Service {

    private boolean started = false;

    public String getName() {
        return "MQService";
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        try {
            MQInit.init();
        } finally {
            started = true;
        }
    }

    public void stop() {

    }

}
