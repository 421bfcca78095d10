/*
 * Sample consumer: logs each body as text and acks it; any exception denies the message instead,
 * because discard is fixed to false.
 */
package kd.bos.mq.demo;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class DemoConsumer  implements MessageConsumer{

	private static final Log logger = LogFactory.getLog(DemoConsumer.class);

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
		try {
			// A body that is not a String fails this cast and lands in the deny branch.
			String str = (String) body;
			logger.info(str);
			RequestContext.get();
			acker.ack(messageId);
		} catch (Exception e) {
			boolean discard = false; //由业务判断是否discard
			if( discard ) {
				acker.discard(messageId);
			}else {
				acker.deny(messageId);
			}
		}
	}

}
