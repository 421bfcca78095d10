/*
 * Warms up classes and code paths during startup, presumably so the first real Dubbo call does not
 * pay their loading cost. start() runs three independent blocks in order: a dispatch-service call,
 * a Hessian2 round trip followed by loading a fixed list of class names, and a Netty predictor
 * factory call. Each block swallows its own failures, so an error in one never stops the later
 * ones or startup itself. All results are discarded; only the side effects of class loading and
 * initialization matter. stop() does nothing, and isStarted() reports true whether or not start()
 * has run.
 */
package kd.bos.dubbo;

import com.alibaba.dubbo.common.serialize.ObjectInput;
import com.alibaba.dubbo.common.serialize.ObjectOutput;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2ObjectInput;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2ObjectOutput;
import com.alibaba.dubbo.common.serialize.support.hessian.Hessian2Serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.BitSet;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.Service;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;

import org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory;

public class DubboServicePreheatService implements Service {

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void start() {
        // 预加载设计时类型
        try {
            // A request context is created first so the lookups and the invoke below run with one
            // in place.
            RequestContext.create();
            // The returned service is unused; only the side effects of looking it up matter here.
            ServiceLookup.lookup(DispatchService.class, "bd");
            DispatchService service = ServiceLookup.lookup(DispatchService.class, "bos");
            // Invokes releaseRootPage through the dispatch service with a fixed root page id and
            // Boolean.FALSE, exercising the remote dispatch path once; the return value is
            // ignored.
            service.invoke("kd.bos.service.ServiceFactory", "FormService", "releaseRootPage",
                    new Object[]{"root202f84d7573b46d28cc33ace5c82c259", Boolean.FALSE});
        } catch (Throwable e) {
            // Any failure, including Errors, is dropped so the serialization warm-up still runs.
            e = null;
        }
        // 预加载序列化类型
        try {
            // A small non-empty BitSet with bits 1, 3 and 5 set gives the Hessian2 round trip a
            // real object to encode and decode.
            BitSet bitSet = new BitSet();
            bitSet.set(1);
            bitSet.set(3);
            bitSet.set(5);

            // The instance is discarded; constructing it only forces its class to load and
            // initialize.
            new Hessian2Serialization();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutput output = new Hessian2ObjectOutput(bos);
            output.writeObject(bitSet);
            // Flushing pushes Hessian's buffered bytes into bos; without it toByteArray could
            // return an incomplete encoding.
            output.flushBuffer();
            byte[] bs = bos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bs);
            ObjectInput input = new Hessian2ObjectInput(bis);
            // The decoded object is ignored; reading it back exercises the Hessian2 decoder path
            // after the encoder.
            input.readObject();

            String[] needPreheatClassStr = getNeedPreheatClassStr();
            // Each name gets its own try, so a class missing from the classpath or JDK skips only
            // that entry and the loop continues.
            for (int i = 0; i < needPreheatClassStr.length; i++) {
                try {
                    // Class.forName loads and initializes the class, running its static
                    // initializers now rather than on first use.
                    Class.forName(needPreheatClassStr[i]);
                } catch (Throwable e) {
                    e = null;
                }
            }
        } catch (Throwable e) {

            // This catch covers the Hessian round trip; if it fails, the class-name loop above
            // never runs.
            e = null;
        }
        // 预热AdaptiveReceiveBufferSizePredictorFactory
        try {
            // Creating the factory and asking for one predictor loads and initializes the Netty
            // receive-buffer classes; the predictor is discarded.
            AdaptiveReceiveBufferSizePredictorFactory factory = new AdaptiveReceiveBufferSizePredictorFactory();
            factory.getPredictor();
        } catch (Exception e1) {
            // ignore it
            e1 = null;
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Returns a new array on each call. Nested classes use binary names with '$' (for example
     * Hessian2Input$ObjectDefinition), which is the form Class.forName requires.
     */
    private String[] getNeedPreheatClassStr() {
        return new String[]{

                "org.jboss.netty.util.internal.ByteBufferUtil",
                "com.alibaba.dubbo.rpc.Invocation",
                "kd.bos.dubbo.context.KDContextable",
                "com.alibaba.dubbo.remoting.Codec",
                "com.alibaba.dubbo.remoting.Decodeable",
                "com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcInvocation",
                "com.alibaba.com.caucho.hessian.io.AbstractListDeserializer",
                "com.alibaba.com.caucho.hessian.io.CollectionDeserializer",
                "com.alibaba.com.caucho.hessian.io.CustomeSerializerUtils",
                "kd.bos.dubbo.CustomeSerializableProvider",
                "com.alibaba.com.caucho.hessian.io.MapDeserializer",
                "com.alibaba.dubbo.rpc.protocol.dubbo.CallbackServiceCodec",
                "com.alibaba.com.caucho.hessian.io.Hessian2Input$ObjectDefinition",
                "kd.bos.dubbo.context.KDInvokeContext",

                "com.alibaba.com.caucho.hessian.io.JavaDeserializer$LongFieldDeserializer",
                "sun.reflect.UnsafeLongFieldAccessorImpl",
                "com.alibaba.com.caucho.hessian.io.EnumDeserializer",

                "com.alibaba.dubbo.rpc.RpcContext",
                "kd.bos.trace.instrument.dubbo.DubboTraceProperties",
                "com.alibaba.dubbo.rpc.protocol.rest.RpcContextFilter",
                "com.alibaba.dubbo.rpc.Result",
                "kd.bos.dubbo.rpc.ResultWrapper",
                "com.alibaba.dubbo.rpc.RpcResult",
                "com.alibaba.com.caucho.hessian.io.EnumSerializer",
                "com.alibaba.com.caucho.hessian.io.CollectionSerializer",
                "com.alibaba.com.caucho.hessian.io.JavaSerializer$BooleanFieldSerializer",
                "com.alibaba.dubbo.rpc.protocol.dubbo.DecodeableRpcResult",
                "com.alibaba.dubbo.remoting.exchange.support.MultiMessage",
                "com.alibaba.dubbo.remoting.buffer.DynamicChannelBuffer",
                "com.alibaba.dubbo.remoting.buffer.ChannelBufferFactory",
                "com.alibaba.dubbo.remoting.buffer.HeapChannelBufferFactory",
                "com.alibaba.dubbo.remoting.buffer.ChannelBufferInputStream",
                "com.alibaba.dubbo.remoting.transport.CodecSupport",

                "com.alibaba.dubbo.common.serialize.Serialization",
                "com.alibaba.dubbo.common.serialize.support.dubbo.DubboSerialization",
                "com.alibaba.dubbo.common.serialize.support.hessian.Hessian2Serialization",
                "com.alibaba.dubbo.common.serialize.support.java.JavaSerialization",
                "com.alibaba.dubbo.common.serialize.support.java.CompactedJavaSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.JsonSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.FastJsonSerialization",
                "com.alibaba.dubbo.common.serialize.support.nativejava.NativeJavaSerialization",
                "com.alibaba.dubbo.common.serialize.OptimizedSerialization",
                "com.alibaba.dubbo.common.serialize.support.kryo.KryoSerialization",
                "com.alibaba.dubbo.common.serialize.support.fst.FstSerialization",
                "com.alibaba.dubbo.common.serialize.support.json.JacksonSerialization",

                "com.alibaba.dubbo.remoting.exchange.Request",

                "org.jboss.netty.channel.AdaptiveReceiveBufferSizePredictorFactory",

                "org.jboss.netty.buffer.ChannelBuffer",
                "org.jboss.netty.buffer.ChannelBuffers",
                "org.jboss.netty.buffer.AbstractChannelBuffer",
                "org.jboss.netty.buffer.HeapChannelBuffer",
                "org.jboss.netty.buffer.BigEndianHeapChannelBuffer",
                "org.jboss.netty.channel.MessageEvent",
                "org.jboss.netty.channel.UpstreamMessageEvent",
                "com.alibaba.dubbo.remoting.exchange.Response",

                "kd.bos.trace.core.Log",
                "kd.bos.trace.instrument.TraceProxy"
        };
    }
}
