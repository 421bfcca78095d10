package kd.bos.dataentity.entity;

/**
 * 支持批量初始化：beginInit 与 endInit 之间的修改不触发变更处理
 */
public interface ISupportInitialize {
	void beginInit();

	void endInit();

	boolean isInitialized();
}
