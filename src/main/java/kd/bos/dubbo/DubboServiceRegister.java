/*
 * Registers a consumer or service configuration with DubboBeanManager, using the given name plus a
 * ".consumer" or ".service" suffix.
 */
package kd.bos.dubbo;

import kd.bos.service.register.ServiceRegister;

public class DubboServiceRegister extends ServiceRegister {
    @Override
    protected void registerConsumer0(String name, String config) {
        // For example, name "orders" is stored as "orders.consumer", so it never collides with
        // "orders.service".
        name = name + ".consumer";
        DubboBeanManager.registerConfig(name, config);
    }

    @Override
    protected void registerService0(String name, String config) {
        name = name + ".service";
        DubboBeanManager.registerConfig(name, config);
    }
}
