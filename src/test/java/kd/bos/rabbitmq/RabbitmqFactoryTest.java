package kd.bos.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.UUID;

import org.junit.Test;

import com.rabbitmq.client.Connection;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The server text of a key (host, port, user, encrypted password, vhost) opens one cached connection to the
 * RabbitMQ of this machine; a key without server text fails.
 */
public class RabbitmqFactoryTest {

	@Test
	public void serverTextOpensOneConnectionPerKey() throws Exception {
		String key = "kdtest.mq.server." + UUID.randomUUID();
		System.setProperty(key, "host=" + System.getProperty("kdtest.mq.host", "127.0.0.1")
				+ "\nport=5672\nuser=guest\npassword=" + Encrypters.encode("guest") + "\nvhost=/\nthreadNumber=2");
		Connection connection = RabbitmqFactory.getConnection(key);
		try {
			assertTrue(connection.isOpen());
			assertSame(connection, RabbitmqFactory.getConnection(key));
		} finally {
			connection.close();
			System.clearProperty(key);
		}
	}

	@Test
	public void keyWithoutServerTextFails() {
		try {
			RabbitmqFactory.getConnection("kdtest.mq.server.absent");
			fail();
		} catch (KDException e) {
			assertEquals(BosErrorCode.rabbitmqConfiguration, e.getErrorCode());
		}
	}

}
