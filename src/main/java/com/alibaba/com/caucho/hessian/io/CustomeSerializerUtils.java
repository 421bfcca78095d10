/*
 * Builds Hessian serializers and deserializers for classes that have a CustomSerializable from
 * CustomeSerializableProvider, caching one of each per class. The serializer writes three values
 * in order: TAG_S followed by the runtime class name, the string "bg", then the bytes from the
 * custom serializer. The deserializer reads past the marker strings and hands the bytes to the
 * same provider's readObject. Both lookups return null when the switch is off or no custom
 * serializer exists, so the caller falls back to its usual path.
 */
package com.alibaba.com.caucho.hessian.io;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import kd.bos.dubbo.CustomSerializable;
import kd.bos.dubbo.CustomeSerializableProvider;

public class CustomeSerializerUtils {

    /**
     * Prefix of the first string written for a custom-serialized value; the runtime class name is
     * appended to it.
     */
    public static final String TAG_S = "~*^customerErializer~*^";

    /**
     * 序列化缓存
     */
    private static Map<Class<?>, Serializer> serializerCache = new ConcurrentHashMap<>();
    /**
     * 反序列化缓存
     */
    private static Map<Class<?>, Deserializer> deserializerCache = new ConcurrentHashMap<>();

    /**
     * Only the exact text "true" turns the feature on. The property defaults to "true" when unset,
     * so it must be set to some other value, such as "false", to switch it off.
     */
    public static boolean enableConsumeSerialize() {
        return "true".equals(System.getProperty("dubbo.hessian.consumerSerialize.enable", "true"));
    }

    public static Serializer getSerializer(Class<?> cl) {
        if (enableConsumeSerialize()) {
            // Only classes that got a serializer are cached, so a class with none is looked up in
            // the provider again on every call.
            if (serializerCache.containsKey(cl)) {
                return serializerCache.get(cl);
            }
            CustomSerializable cs = CustomeSerializableProvider.getCustomSerializableClassName(cl.getName());
            if (cs != null) {
                Serializer s = new Serializer() {

                    @Override
                    public void writeObject(Object value, AbstractHessianOutput output) throws IOException {
                        // 先标记出一个对象来
                        output.writeString(TAG_S + value.getClass().getName());
                        // 体
                        output.writeString("bg");
                        output.writeBytes(cs.writeObject(value));
                    }
                };
                serializerCache.put(cl, s);
                return s;
            }
        }

        return null;
    }

    public static Deserializer getDeSerializer(Class<?> cl) {
        if (enableConsumeSerialize()) {
            if (deserializerCache.containsKey(cl)) {
                return deserializerCache.get(cl);
            }

            CustomSerializable cs = CustomeSerializableProvider.getCustomSerializableClassName(cl.getName());
            if (cs != null) {
                Deserializer ds = new Deserializer() {

                    @Override
                    public Class<?> getType() {
                        return null;
                    }

                    @Override
                    public Object readObject(AbstractHessianInput input) throws IOException {
                        // 先读首标签，检测下是否要执行序列化动作
                        String s = input.readString();
                        // Accepts the stream either at the tagged class-name string or just past
                        // it: if the first string read is not "bg", it is taken as the tag and the
                        // next string is read as the body marker.
                        if (!"bg".equals(s)) {
                            s = input.readString();// 未读到体标记时再读一个串
                        }

                        // 体
                        return cs.readObject(input.readBytes());
                    }

                    @Override
                    public Object readList(AbstractHessianInput input, int length) throws IOException {
                        return null;
                    }

                    @Override
                    public Object readLengthList(AbstractHessianInput input, int length) throws IOException {
                        return null;
                    }

                    @Override
                    public Object readMap(AbstractHessianInput input) throws IOException {
                        return null;
                    }

                    @Override
                    public Object readObject(AbstractHessianInput input, String[] fieldNames) throws IOException {
                        return null;
                    }
                };

                deserializerCache.put(cl, ds);
                return ds;
            }
        }

        return null;
    }

}
