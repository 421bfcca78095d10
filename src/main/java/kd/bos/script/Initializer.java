package kd.bos.script;

/**
 * 初始化接口。
 *  在执行脚本之前，提供初始化接口，以完成一些预处理。
 *
 */
public interface Initializer {


    /**
     * 初始化接口
     * @param context 脚本上下文
     */
    void init(ScriptContext context);

}
