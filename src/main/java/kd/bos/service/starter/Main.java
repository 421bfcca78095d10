/*
 * Entry point for the service container: logs a start message, then hands control to
 * Starter.startCommon, which blocks until shutdown.
 */
package kd.bos.service.starter;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <h1>    动态服务容器入口类
 * 
 */
public class Main {
	
	/**
	 * <h1>   
	 * main函数入口
	 */
	public static void main(String[] args) {
		Log logger = LogFactory.getLog(Main.class);
		logger.info("begin to start service........");
		Starter.startCommon();

		
	}
	
}
