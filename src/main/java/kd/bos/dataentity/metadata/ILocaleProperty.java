package kd.bos.dataentity.metadata;

/**
 * 本地化属性
 */
public interface ILocaleProperty {
}
