/*
 * Consumes one RabbitMQ queue and passes each delivery through decoding, repeat limiting,
 * request-context restore, tenant blocking and, for transactional messages, an xid check. Only
 * then does it call the MessageConsumer with a RabbitAcker. handleDelivery guards the outer steps
 * and _handleDelivery the inner ones. A delivery the consumer leaves unsettled is acked on success
 * or discarded on error. Failures that may clear up later are denied, which requeues them after a
 * wait that grows, and failures past fixed limits are discarded.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.Message;
import kd.bos.mq.support.MessageSerde;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.TimeCacheMap;
import kd.bos.mq.support.TranscationSupport;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.util.TraceIdUtil;

public class RabbitConsumer extends DefaultConsumer {
	private String queue;
	private boolean autoAck;
	private int concurrency;
	private int maxQueueLength;
	private MessageConsumer mc;
	private String region;
	RabbitAcker acker;
	Channel channel;
	/**
	 * Counts deliveries per message inner id while they keep being denied; the finally in
	 * handleDelivery drops the entry once a delivery ends in any other way.
	 */
	private TimeCacheMap<AtomicInteger> messageRepeatTimes = new TimeCacheMap<>(300);
	
	private static Counter noRequestContextCounter = MetricSystem.counter("kd.metrics.mq.consumer.noRequestContextCounter");
	private static Counter decodeMessageErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.decodeMessageErrorCounter");
	private static Counter handlerMessagerErrorCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerOnMessagerErrorCounter");
	private static Counter handlerMessagerTranscationRollBackCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRollBackCounter");
	private static Counter handlerMessagerTranscationRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerTranscationRepeateCounter");
	private static Counter handlerMessagerRepeateCounter = MetricSystem.counter("kd.metrics.mq.consumer.handlerMessagerRepeateCounter");
    private static Counter consumerCounter = MetricSystem.counter("kd.metrics.mq.consumer.Counter");
    private static Counter activeCounter = MetricSystem.counter("kd.metrics.mq.consumer.activeConsumers");
    
    
    public RabbitConsumer(String region, String queue, boolean autoAck, int concurrency,
    		                 MessageConsumer mc, int maxQueueLength) {
        // The channel comes from ChannelFactory for the region, and getChannel() returns it from
        // here on.
        super(getChannel(region));
        this.region = region;
        this.queue = queue;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.maxQueueLength = maxQueueLength;
        consumerCounter.inc();
    }

    public void start() {
        channel = getChannel();
        QueueManager.declareIfNeed(getChannel(), region, queue,maxQueueLength);
        try {
            // basicQos caps unacknowledged deliveries on this channel at concurrency; after that,
            // this object is registered as the queue's consumer.
            channel.basicQos(concurrency);
			channel.basicConsume(queue, autoAck, this);
		} catch (IOException e) {
			throw new KDException(BosErrorCode.mqException, new Object[]{  "Can't init consumer for queue " + queue ,e});
		}
    }


	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
			byte[] body) throws IOException {
		acker = new RabbitAcker(channel, autoAck);
		// The delivery tag as text becomes the messageId that RabbitAcker parses back to settle
		// the delivery.
		String messageId = String.valueOf(envelope.getDeliveryTag());
		Message message;
		try {
			message = toMessage(body);
		} catch (Throwable e) {
			acker.discard(messageId);
			decodeMessageErrorCounter.inc();
			ExceptionLogger.log("MQError:toMessage exception, auto discard, messageId="+messageId, e);
			return;
		}
		
		long messageInnerId = message.getInnerId();
		// Inner id 0 skips repeat counting. Counts start at 0, so deliveries 1 to 101 pass and the
		// 102nd with the same id is discarded.
		if (messageInnerId != 0) {
			AtomicInteger ai = messageRepeatTimes.get(messageInnerId);
			if (ai == null) {
				ai = new AtomicInteger(0);
				messageRepeatTimes.put(messageInnerId, ai);
			}
			if (ai.getAndIncrement() > 100) { //重复次数超过100, 直接discard掉
				acker.discard(messageId);
				messageRepeatTimes.remove(messageInnerId);
				handlerMessagerRepeateCounter.inc();
				ExceptionLogger.log("MQError:Repeat send message too many times, auto discard, messageId="+messageId);
				return;
			}
		}
		
		try {
			_handleDelivery(consumerTag, envelope, messageId, message, acker);
		} catch (Throwable t) {
			// Exceptions thrown by onMessage itself are caught inside _handleDelivery, so this
			// catch gets those from the steps around it. If the delivery is still unsettled, the
			// try count for the inner id decides: above 30 it is discarded, otherwise it is
			// requeued after a wait, e.g. a count of 5 first parks 5 s.
			if(acker.hasDone() == false) {
				int tryTimes = TranscationSupport.instance().tryTimes(String.valueOf(message.getInnerId()));
                if (tryTimes > 30) {
                    acker.discard(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception,try times >30, auto discard, messageId="+messageId, t);
                    return;
                }else {
                	applyWait(tryTimes);
                    acker.deny(messageId);
                    ExceptionLogger.log("MQError:handleDelivery uncatched exception , auto deny, messageId="+messageId, t);
                    return;
                }
			}else {
				ExceptionLogger.log("MQError:handleDelivery uncatched exception, messageId="+messageId, t);
				return;
			}
		}finally {
			if(acker.isDenied() == false) {
				messageRepeatTimes.remove(messageInnerId);
			}
		}
	}
	
	public void _handleDelivery(String consumerTag, Envelope envelope, String messageId, Message message , RabbitAcker acker) {
		boolean created = createTraceAndRequestContext(message);
		if (!created) {
			acker.discard(messageId);
			ExceptionLogger.log("MQError:message has`t requestContext, auto discard, messageId="+messageId);
			noRequestContextCounter.inc();
			return;
		}
		
		RequestContext rc = RequestContext.get();
		// A blocked tenant or a paused instance parks 1 s and then requeues, so the message comes
		// back later instead of being dropped.
		if (isforbiddenTenantCode(rc.getTenantCode())) {
			LockSupport.parkNanos(1000000000);
			acker.deny(messageId);
			return;
		}
		
		String xid = message.getTranscationTag();
		// Xid checking is skipped with autoAck, where RabbitAcker never runs the callback that
		// records consumption.
		if(xid != null && autoAck  == false) {
		    int loop = 0;
		    int max = 3;
		    boolean existXid;
		    // Up to three lookups: check, wait 100 ms, check, wait 2 s, check. A hit on the first
		    // lookup still waits 100 ms before the loop ends.
		    do {
                existXid = TranscationSupport.instance().existXid(message.getRouteKey(), xid);
                if(max == ++loop) {
                    break;
                }
                applyWait(loop);
		    }while( ! existXid) ;
		    
		    // The xid is still missing, so its try count from TranscationSupport decides: past 30
		    // tries discard, otherwise wait and requeue.
		    if (!existXid) { //xid不存在
				int tryTimes = TranscationSupport.instance().tryTimes(xid);
				if (tryTimes > 30) {
					acker.discard(messageId);
					handlerMessagerTranscationRollBackCounter.inc();
				} else {
					applyWait(tryTimes);
					acker.deny(messageId);
				}
				return;
			}else { //xid已经存在
				// Duplicate tracking uses the consumer's own route key when it has one, else the
				// message's.
				String consumeRouteKey = mc.getRouteKey();
				if(consumeRouteKey == null) {
					consumeRouteKey = message.getRouteKey();
				}
			    if(TranscationSupport.instance().existConsumedId(consumeRouteKey, xid)) {
			        acker.discard(messageId);
			        handlerMessagerTranscationRepeateCounter.inc();
			        return;
			    }else {
			        final String _consumeRouteKey = consumeRouteKey;
				    // Runs after the broker ack succeeds: it records the xid as consumed under the
				    // consume route key, then deletes the pending xid under the message's route
				    // key.
				    acker.setAckedCallBack(()-> {//ack成功后把xid改为已经确认
	                    TranscationSupport.instance().insertConsumed(_consumeRouteKey, xid);
	                    TranscationSupport.instance().deleteXid(message.getRouteKey(), xid);
				    });
			    }
			}

		}
		
		// 此处直接调用onMessage
		try (TraceSpan span = Tracer.create("MQConsumer", "onMessage")) {
			span.addTag("messageId", messageId);
			span.addTag("resent", Boolean.toString(envelope.isRedeliver()));
			try {
			    activeCounter.inc();
				mc.onMessage(message.getBody(), messageId, envelope.isRedeliver(), acker);
				// A consumer that neither acked, denied nor discarded gets an automatic ack here.
				if (acker.hasDone() == false) {
					acker.ack(messageId);
				}
			} catch (Throwable t) {
				if(acker.hasDone() == false) {
					acker.discard(messageId); //或者异常了我们采取discard
					handlerMessagerErrorCounter.inc();
					ExceptionLogger.log("MQError:onMessage uncatched exception, auto discard, messageId="+messageId, t);
				}else {
					ExceptionLogger.log("MQError:onMessage uncatched exception, messageId="+messageId, t);
				}
			}finally {
			    activeCounter.dec();
			}
		}
	}

	/**
	 * Returns false when the message carries no RequestContext. Otherwise it stamps a fresh trace
	 * id on the context and passes it to RequestContextCreator.restoreForMQ, after which
	 * _handleDelivery reads RequestContext.get().
	 */
	private boolean createTraceAndRequestContext(Message message) {
		RequestContext rc = message.getRequestContext();
		if (rc == null) {
			return false;
		}
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		RequestContextCreator.restoreForMQ(rc);
		return true;
	}
	
	/**
	 * A try count of one or less waits 100 ms; higher counts wait that many seconds, e.g. 3 waits
	 * 3 s.
	 */
	private void applyWait(int tryTimes) {
        if(tryTimes <= 1) {
            LockSupport.parkNanos(100000000);
        }else {
            LockSupport.parkNanos(1000000000L * tryTimes);
        }
	}

	private Message toMessage(byte[] body) {
		return MessageSerde.get().decode(body);
	}

	private static Channel getChannel(String region) {
		return ChannelFactory.getChannel(region);
	}
	/**
	 * Every tenant counts as forbidden while the monitor has paused the instance. Otherwise the
	 * tenant code is matched case-insensitively against the mq.consume.forbidden.tenantcodes
	 * property, split on commas or semicolons, e.g. "t1;T2" blocks "t2".
	 */
	private static boolean isforbiddenTenantCode(String tenantCode) {
		if (Instance.isPausedServiceByMonitor()) {
			return true;
		}
		String fbStr = System.getProperty("mq.consume.forbidden.tenantcodes");
		if (fbStr == null)
			return false;
		String[] fbTenantCodes =  fbStr.split(",|;");
		if (fbTenantCodes == null) {
			return false;
		}
		for(String fbcode : fbTenantCodes) {
			if(tenantCode.equalsIgnoreCase(fbcode)) {
				return true;
			}
		}
		return false;
	}
    /**
     * Called by RabbitAcker after a successful manual ack.
     */
    public interface AckedCallBack {
        public void call();
    }
}
