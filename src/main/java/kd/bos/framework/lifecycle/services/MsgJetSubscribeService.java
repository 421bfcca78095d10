/*
 * Registers a MsgReceiveImpl as the message handler, then starts a separate thread named
 * MsgJetSubscirbe that registers a consumer on the channel from ChannelFactory. Because the
 * handler is registered first, it is in place before the consumer thread begins. start does not
 * wait for that thread, so isStarted turns true before consumer registration ends. stop changes
 * only the flag.
 */
package kd.bos.framework.lifecycle.services;

import kd.bos.framework.lifecycle.Service;
import kd.bos.msgjet.MsgReceiveListener;
import kd.bos.msgjet.channel.ChannelFactory;
import kd.bos.msgjet.impl.MsgReceiveImpl;

public class MsgJetSubscribeService implements Service {

    boolean isStarted = false;

    /**
     * 服务名称
     */
    @Override
    public String getName() {
        return "MsgJetSubscribeService";
    }

    /**
     * 用来开启这个服务. 会同步调用.
     */
    @Override
    public void start() {
        //开启消费者
		MsgReceiveListener.register(new MsgReceiveImpl());//注册消息处理类
		new Thread(() ->{ChannelFactory.getChannel().registerCustomer();},"MsgJetSubscirbe").start();
        isStarted = true;
    }

    /**
     * 用来停止这个服务. 会同步调用.
     */
    @Override
    public void stop() {
        isStarted = false;
    }

    /**
     * 返回当前服务是否已经启动.
     *
     * @return true:表示已经启动. false:表示还没启动
     */
    @Override
    public boolean isStarted() {
        return isStarted;
    }

}
