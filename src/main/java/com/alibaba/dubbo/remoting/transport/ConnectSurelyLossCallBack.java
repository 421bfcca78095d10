package com.alibaba.dubbo.remoting.transport;

/**
 * 当心跳连续10次丢失之后的回调类
 *
 */
public interface ConnectSurelyLossCallBack {
	/**
	 * 心跳连续10次丢失之后的回调
	 */
	public void call();
}
