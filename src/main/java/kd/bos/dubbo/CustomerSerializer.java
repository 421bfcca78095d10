package kd.bos.dubbo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标记指定类使用自定义序列化器进行序列化
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public  @interface CustomerSerializer{

    /**
     * 序列化实现类名
     */
    String className() default "kd.bos.dubbo.JDKDefaultSerializable";
}
