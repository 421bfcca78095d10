/*
 * Keeps a process-wide registry of queue definitions keyed by real queue name, starts one consumer
 * per queue and declares queues over a per-region channel. Real names are prefixed with the
 * region, optionally with an appid, and suffixed with the mq.debug.queue.tag system property when
 * it is set. Registering stores the definition and usually starts a RabbitConsumer, or a
 * reflectively loaded fake in lightweight deployments; declareIfNeed reads the same map, so a
 * queue must be registered before it is declared. All state lives in static concurrent maps, with
 * double-checked locking around consumer and channel creation.
 */
package kd.bos.mq.support;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;
import kd.bos.util.ConfigurationUtil;

public class QueueManager {

    private static final int DEFAULT_CONSUMER_CONCURRENCY = 8;
    private static final int DEFAULT_QUEUE_MAXlENGTH = 1000000;

    private static final Log logger = LogFactory.getLog(QueueManager.class);

    private static ConcurrentHashMap<String, QueueDef> queueDefs = new ConcurrentHashMap<>();

    private static ConcurrentHashMap<String, Boolean> queueDeclared = new ConcurrentHashMap<>();

    /**
     * Read once at class load; when set, every real name gets it as a suffix, e.g. region "r",
     * queue "q" and tag "t" give "r.q.t".
     */
    private static String queueTag = System.getProperty("mq.debug.queue.tag");


    public static String getRealQueueName(String region, String queueDefName){
        return region + "." + (queueTag == null ? queueDefName : (queueDefName + "." + queueTag));
    }

    /**
     * Example: appid "a", region "r", name "q" and no tag give "a.r.q".
     */
    public static String getRealQueueNameWithAppid(String region, String queueDefName, String appid){
        return appid + "." + getRealQueueName(region, queueDefName);
    }

    /**
     * 支持同appid下配置里面的环境若相同则自动注册支持appids维度的队列的隔离 
     * @param region
     * @param queueDef
     * @param appid
     */
    public static void _$defineQueue(String region, QueueDef queueDef, String appid) {
        String queueName  = getRealQueueNameWithAppid(region, queueDef.getName(), appid);
        // putIfAbsent keeps the first definition registered under that name, and no consumer is
        // started here.
        queueDefs.putIfAbsent(queueName, queueDef);
    }

    public static  void add(String region, QueueDef queueDef) {
        add(region, queueDef, true);
    }


    /**
     *
     * @param region
     * @param queueDef
     * @param initConsumer 是否要给队列启动消费端，声明队列时要用到这个方法，但是又不需要立即启动消费端时使用
     */
    public static void add(String region, QueueDef queueDef, boolean initConsumer) {
        String queueName  = getRealQueueName(region, queueDef.getName());
        // Unlike the appid variant of define, put replaces any existing definition for the name.
        queueDefs.put(queueName, queueDef);
        // Consumers are skipped only when mq.consumer.register is exactly "false"; unset or any
        // other value leaves registration on.
        boolean disable = "false".equals(System.getProperty("mq.consumer.register"));
        if(!disable && initConsumer){
            initQueueConsumers(region, queueName, queueDef);
        }
    }

    /**
     * 为同环境混部多个appid启动相应的消费者监听连接
     *
     * @param region
     * @param queueDef
     */
    public static  void addWithAppidTags(String region, QueueDef queueDef) {
        // A null appid array fails with a config error and an empty one registers nothing; each
        // appid gets its own definition entry and consumer, without checking mq.consumer.register.
        String[] appids = Instance.getAppIds();
        if(appids == null){
            throw new KDException(BosErrorCode.configNotFound, new Object[] { "没有配置appIds," + System.getProperty("appName") });
        }
        for (String appid : appids){
            String _queueName  = getRealQueueNameWithAppid(region, queueDef.getName(), appid);
            queueDefs.put(_queueName, queueDef);
            initQueueConsumers(region, _queueName, queueDef);
        }
    }

    public static QueueDef getQueueDefWithQueueDefNameAndAppid(String region, String queueDefName, String appid) {
        return queueDefs.get(getRealQueueNameWithAppid(region, queueDefName, appid));
    }



    public static QueueDef get(String region, String queueDefName) {
        return queueDefs.get(getRealQueueName(region, queueDefName));
    }

    /**
     * region plays no part here; the lookup uses the real name exactly as given.
     */
    public static QueueDef getQueueDefWithRealQueueName(String region, String queueRealName) {
        return queueDefs.get(queueRealName);
    }

    /**
     * 带最大队列长度时 声明队列，长度区间[1-1000000]，超出或者不传时，默认使用1000000，
     * 注意：第一次声明后，会有本地缓存记录，后续不会在执行此处代码，即，声明过后该队列长度即定下来了，并且得到了生效，如果需要修改，需要在服务端自行修改
     * @param channel
     * @param region
     * @param queueRealName
     * @param maxQueueLength
     */
    public static void declareIfNeed(Channel channel, String region, String queueRealName, int maxQueueLength) {
        Map<String, Object> args = new HashMap<String, Object>();
        // Lengths outside 1..1000000 become 1000000, so 0 and 2000000 both yield 1000000.
        if(maxQueueLength  <= 0  || maxQueueLength > DEFAULT_QUEUE_MAXlENGTH){
            maxQueueLength = DEFAULT_QUEUE_MAXlENGTH;
        }
        args.put("x-max-length", maxQueueLength);

        // A queue already declared in this process is skipped, so a different length passed later
        // has no effect.
        if (Boolean.TRUE.equals(queueDeclared.get(queueRealName)))
            return;
        // def is null for a name never registered; the following isDuration call then fails and
        // the catch wraps it as a KDException.
        QueueDef def = queueDefs.get(queueRealName);
        try {
            getChannel(region).queueDeclare(queueRealName, def.isDuration(), false, false, args);
            queueDeclared.putIfAbsent(queueRealName, true);
        } catch (Exception e) {
            // The broker rejects a redeclare whose x-max-length differs from the existing queue,
            // and that rejection arrives as a ShutdownSignalException cause.
            if (e.getCause() != null && e.getCause()instanceof ShutdownSignalException){
                ShutdownSignalException sse = (ShutdownSignalException)e.getCause();
                if(sse != null && sse.getMessage() != null
                        && sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0){
                    try {
                        // Only when the existing queue has no length limit is it deleted and
                        // redeclared with the limit, losing its messages; a queue with some other
                        // limit is kept as is and just marked declared.
                        if(sse.getMessage().indexOf("but current is none") > 0){
                            getChannel(region).queueDelete(queueRealName);
                            getChannel(region).queueDeclare(queueRealName, def.isDuration(), false, false, args);
                        }
                        // Failures during delete or redeclare are swallowed, so the method returns
                        // normally even if the queue was not changed.
                        queueDeclared.putIfAbsent(queueRealName, true);
                    } catch (Exception iex) {
                    }
                    return;
                }

            }

            // Any other failure is wrapped, and the name stays unmarked so a later call tries
            // again.
            throw new KDException(e, BosErrorCode.rabbitmqException, new Object[0]);
        }
    }


    private static void initQueueConsumers(String region, String queueName, QueueDef queueDef) {
        List<ConsumerDef> consumers = queueDef.getConsumers();
        if ((consumers == null) || (consumers.isEmpty())) {
            logger.error("mq.usage config consumers is empty for " + region + "/" + queueDef.getName());
            return;
        }
        // Only the first consumer definition is started; each later one is logged and ignored.
        ConsumerDef consumer = consumers.get(0);
        initConsumer(region, queueName, queueDef, consumer);
        for (int i = 1; i < consumers.size(); i++) {
            logger.warn("mq.usage consumer " + consumers.get(i).getClassName() + " ignored. only one cunsumer allowed.");
        }
    }

    private static Map<String, Object> consumers = new ConcurrentHashMap<>();


    private static void initConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef) {
        String clazz = consumerDef.getClassName();
        int concurrency = consumerDef.getConcurrency();
        // A concurrency of -1 falls back to the mq.consumer.concurrency setting, default 8.
        if (concurrency == -1) {
            concurrency = ConfigurationUtil.getInteger("mq.consumer.concurrency", DEFAULT_CONSUMER_CONCURRENCY);
        }
        // The key joins region and real name with no separator, although real names already begin
        // with the region.
        String key = region + queueName;
        // Checked once without the lock and again inside it, so two threads cannot both create a
        // consumer for the same key.
        if (consumers.containsKey(key))
            return;
        synchronized (QueueManager.class) {
            if (consumers.containsKey(key))
                return;
            try {
                // The consumer class needs a public no-argument constructor; reflection failures
                // become a KDException naming the class.
                MessageConsumer mc = (MessageConsumer) Class.forName(clazz).newInstance();

                if (Instance.isLightWeightDeploy()) {
                    // lightweight deployments use a fake consumer, loaded reflectively
                    @SuppressWarnings("rawtypes")
                    Constructor constructor = (Class.forName("kd.bos.fake.mq.RabbitConsumerFake")).getConstructor(String.class,
                            String.class, boolean.class, int.class, MessageConsumer.class, int.class);
                    // Arguments follow the same order as the RabbitConsumer constructor; the fake
                    // is stored without a start call here.
                    Object consumer = constructor.newInstance(region, queueName, consumerDef.isAutoAck(), concurrency, mc,
                            queueDef.getMaxQueueLength());
                    consumers.put(key, consumer);
                } else {
                    RabbitConsumer consumer = new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc,queueDef.getMaxQueueLength());
                    // The consumer is recorded only after start returns, so a start that throws
                    // leaves the key free for another attempt.
                    consumer.start();
                    consumers.put(key, consumer);
                }
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalArgumentException | InvocationTargetException e) {
                throw new KDException(e, BosErrorCode.mqException, new Object[] { "Can't init consumer by class " + clazz });
            }
        }
    }

    private static Map<String, Channel> channels = new ConcurrentHashMap<>();

    /**
     * Returns the cached channel for the region, replacing it when missing or closed; the recheck
     * under the lock keeps concurrent callers from opening two channels.
     */
    private static Channel getChannel(String region) {
        Channel channel = channels.get(region);
        if ((channel == null) || (!channel.isOpen())) {
            synchronized (channels) {
                channel = channels.get(region);
                if ((channel == null) || (!channel.isOpen())) {
                    channel = ChannelFactory.getChannel(region);
                    channels.put(region, channel);
                }
            }
        }
        return channel;
    }
}
