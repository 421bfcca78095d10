/*
 * Loads XDB sharding configuration by making Class.forName load and initialize
 * kd.bos.orm.sharding.ShardingConfigServiceLoader. A missing class becomes a RuntimeException from
 * start, and started is set only after success.
 */
package kd.bos.framework.lifecycle.sharding;

import kd.bos.framework.lifecycle.Service;

/**
 * XDB的分片配置
 *
 */
public class ShardingConfigService implements Service {
	
	private boolean started = false;

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public void start() {
		try {
			Class.forName("kd.bos.orm.sharding.ShardingConfigServiceLoader");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("XDB分片配置加载错误: " + e.getMessage(), e);
		}
		this.started = true;
	}

	@Override
	public void stop() {
		;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

}
