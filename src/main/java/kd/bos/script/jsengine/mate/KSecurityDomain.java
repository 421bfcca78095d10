package kd.bos.script.jsengine.mate;

/**
 * 脚本编译与执行时传给Rhino的安全域标识。
 */
public class KSecurityDomain {
}
