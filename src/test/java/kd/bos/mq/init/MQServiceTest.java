/*
 * Starts MQService once per class with a test queue configuration and checks publishing and
 * consuming on the local RabbitMQ. RecordingConsumer puts each message, with the receiving
 * thread's user id, into the static received queue that the tests poll. The sender sets its user
 * id in RequestContext beforehand, so a matching id shows the context travelled with the message.
 * The transaction test also reads the xid table on the MariaDB account entered before each test.
 * At the end the class deletes the declared queues, the cluster's fanout exchange and the MC
 * setup.
 */
package kd.bos.mq.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.rabbitmq.client.Channel;

import kd.bos.cache.CacheTestCluster;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBTestSupport;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dtx.dao.SyncDTXDao;
import kd.bos.dtx.dao.SyncRetryDTXDao;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;

/**
 * R2 on the RabbitMQ of this machine (mq.server from conf/cluster.properties through the configuration centre):
 * MQService declares the configured queues (shipped demo config, the bos app's mqbizconfig.xml and a queue in each of
 * the two regions of mqConfigFiles.config) and starts their consumers; a message published through MQFactory reaches the
 * consumer with the sender's RequestContext; publishInDbTranscation keeps its xid row in the DB transaction
 * (MariaDB, data center 1001).
 */
public class MQServiceTest {

	/**
	 * "kdtest" plus the first 8 characters of a random UUID, set as mq.debug.queue.tag before the
	 * service starts.
	 */
	private static final String TAG = "kdtest" + UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Each pair is the two names given to QueueManager.getRealQueueName, which yields the
	 * broker-side queue name that is checked and later deleted.
	 */
	private static final String[][] QUEUES = { { "kdtest", "r2" }, { "kdtest2", "r2b" }, { "demo", "demo_queue" }, { "demo", "demo_bizqueue" } };

	/**
	 * Table name taken from SyncDTXDao, so the queries follow whatever table it uses.
	 */
	private static final String XID_TABLE = new SyncDTXDao().getTableName();

	/**
	 * Filled by RecordingConsumer on consumer threads and drained by the tests with timed polls.
	 */
	static final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

	public static class RecordingConsumer implements MessageConsumer {
		@Override
		public void onMessage(Object message, String deliveryTag, boolean redelivered, MessageAcker messageAcker) {
			// The user id comes from the consumer's RequestContext, so a match with the sender's
			// id shows the context was carried; the message is acked only after it is recorded.
			received.add(new Object[] { message, RequestContext.get().getUserId() });
			messageAcker.ack(deliveryTag);
		}
	}

	@BeforeClass
	public static void startService() throws Exception {
		CacheTestCluster.load();
		DBTestSupport.setupMC();
		// Both properties must be in place before start, which declares the queues and starts the
		// consumers.
		System.setProperty("mq.debug.queue.tag", TAG);
		System.setProperty("mqConfigFiles.config", "kd.bos.mq.init.kdtest_mqconfig.xml");
		new MQService().start();
	}

	@AfterClass
	public static void deleteQueues() throws Exception {
		Channel channel = ChannelFactory.getChannel("kdtest");
		for (String[] queue : QUEUES) {
			// Deleted by real name, so this run's queues do not stay on the broker.
			channel.queueDelete(QueueManager.getRealQueueName(queue[0], queue[1]));
		}
		channel.exchangeDelete("exchange_fanout_" + Instance.getClusterName());
		channel.close();
		DBTestSupport.cleanupMC();
	}

	@Before
	public void enter() {
		DBTestSupport.enter(DBTestSupport.MARIADB_ACCOUNT);
	}

	@After
	public void exit() {
		DBTestSupport.exit();
	}

	@Test
	public void publishedMessageReachesConsumerWithRequestContext() throws Exception {
		Channel channel = ChannelFactory.getChannel("kdtest");
		for (String[] queue : QUEUES) {
			// queueDeclarePassive throws if the queue does not exist, so reaching the assertion
			// already shows each configured queue was declared.
			assertNotNull(channel.queueDeclarePassive(QueueManager.getRealQueueName(queue[0], queue[1])));
		}
		channel.close();

		// The user id set here is the one the consumer must report.
		RequestContext.get().setUserId("kdtest-user");
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("kdtest", "r2");
		try {
			publisher.publish("hello r2");
		} finally {
			publisher.close();
		}
		// Waits up to 20 s for the consumer; null means the message never arrived.
		Object[] got = received.poll(20, TimeUnit.SECONDS);
		assertNotNull("message not consumed", got);
		assertEquals("hello r2", got[0]);
		assertEquals("kdtest-user", got[1]);
	}

	/**
	 * The consumer takes the message of the committed transaction, not the one whose transaction rolled back,
	 * and on ack swaps the xid row for a consumed row.
	 */
	@Test
	public void publishInDbTranscationIsConsumedOnlyOnceItsTransactionCommitted() throws Exception {
		RequestContext.get().setUserId("kdtest-tx");
		DBRoute route = DBRoute.basedata;
		String xid;
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("kdtest", "r2");
		try {
			// The first message is published inside a transaction that is then rolled back, so it
			// must never reach the consumer.
			try (TXHandle tx = TX.required()) {
				publisher.publishInDbTranscation("basedata", "rolled back");
				tx.markRollback();
			}
			// This block ends without markRollback, which is the committed case the consumer must
			// see.
			try (TXHandle tx = TX.required()) {
				// Rows present before the publish are subtracted, so whatever other runs left
				// behind, written holds only the xid this publish added, and there must be exactly
				// one.
				Set<String> before = xids(route, "SELECT fxid FROM " + XID_TABLE);
				publisher.publishInDbTranscation("basedata", "committed");
				Set<String> written = xids(route, "SELECT fxid FROM " + XID_TABLE);
				written.removeAll(before);
				assertEquals(1, written.size());
				xid = written.iterator().next();
			}
		} finally {
			publisher.close();
		}
		// The first message to arrive must be "committed", with the sender's user id.
		Object[] got = received.poll(30, TimeUnit.SECONDS);
		assertNotNull("message not consumed", got);
		assertEquals("committed", got[0]);
		assertEquals("kdtest-tx", got[1]);

		String[] param = { xid };
		// Polls at most 50 times, 100 ms apart (about 5 s), until the xid row is gone after the
		// ack.
		for (int i = 0; i < 50 && !xids(route, "SELECT fxid FROM " + XID_TABLE + " WHERE fxid = ?", param).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(xids(route, "SELECT fxid FROM " + XID_TABLE + " WHERE fxid = ?", param).isEmpty());
		// Exactly one row in the SyncRetryDTXDao table must carry the xid as fid; deleting it both
		// checks the row and cleans it up.
		assertEquals(1, DB.update(route, "DELETE FROM " + new SyncRetryDTXDao().getTableName() + " WHERE fid = ?", param));
		// Nothing else may arrive within 3 s, so the rolled-back message was never delivered.
		assertNull(received.poll(3, TimeUnit.SECONDS));
	}

	/**
	 * Collects the first column of each row into a set; duplicates collapse, and no rows gives an
	 * empty set.
	 */
	private static Set<String> xids(DBRoute route, String sql, Object... params) {
		return DB.query(route, sql, params, rs -> {
			Set<String> set = new HashSet<>();
			while (rs.next()) {
				set.add(rs.getString(1));
			}
			return set;
		});
	}

}
