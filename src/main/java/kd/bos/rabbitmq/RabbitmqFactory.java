/*
 * Caches one RabbitMQ connection per server key, building it on first request from a system
 * property whose value is text in properties format. getConnection checks the map, then checks
 * again under a class-wide lock so that concurrent first callers create only one connection.
 * createConnection reads the settings and opens the connection on a thread pool from
 * getExecutorService. Failures are logged and rethrown as KDException, and nothing is cached for
 * that key, so a later call tries again.
 */
package kd.bos.rabbitmq;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadLifeCycleManager;

import org.apache.log4j.Logger;

public class RabbitmqFactory {
	private static Logger logger = Logger.getLogger(RabbitmqFactory.class);

	private static ConcurrentHashMap<String, Connection> poolMap = new ConcurrentHashMap<String, Connection>();

	private static final int DEFAULT_THREAD_NUM = 10;

	public static Connection getConnection(String serverKey) {
		// Fast path without the lock, taken once a connection for this key has been stored.
		if (poolMap.containsKey(serverKey)) {
			return poolMap.get(serverKey);
		}

		synchronized (RabbitmqFactory.class) {
			if (poolMap.containsKey(serverKey)) {
				return poolMap.get(serverKey);
			}
			try {
				Connection client = createConnection(serverKey);
				poolMap.put(serverKey, client);
				return client;
			} catch (Exception e) {
				logger.error(e);
				throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { e.getMessage() });
			}

		}
	}

	@SuppressWarnings("resource")
	private static Connection createConnection(String serverKey) {
		// The property holds lines such as "host=..." and "port=5672", which prop.load parses
		// below.
		String serverInfo = System.getProperty(serverKey);
		if (serverInfo == null) {
			throw new KDException(BosErrorCode.mqServerConfiguration,
					new Object[] { "rabbit server not config for " + serverKey });
		}

		Properties prop = new Properties();
		StringReader reader = new StringReader(serverInfo);
		try {
			prop.load(reader);
			ConnectionFactory factory = new ConnectionFactory();
			// 连接IP
			String value = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.");
			factory.setHost(value);
			// 端口
			value = prop.getProperty("port");
			// An absent or blank port leaves the client's default port in place.
			if (value != null && value.trim().length() > 0) {
				factory.setPort(Integer.parseInt(value.trim()));
			}
			// 用户名
			value = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
			factory.setUsername(value);
			// 密码
			value = Objects.requireNonNull(prop.getProperty("password"), "password can't be empty.");
			// 使用加密值
			value = Encrypters.decode(value);
			factory.setPassword(value);
			// 设置vhost
			value = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
			factory.setVirtualHost(value);
			// 设置超时时间
			value = prop.getProperty("rpc.timeout", "60000");
			factory.setChannelRpcTimeout(Integer.valueOf(value));
			value = prop.getProperty("connection.timeout", "3000");
			factory.setConnectionTimeout(Integer.valueOf(value));
			// 线程池
			ExecutorService es = getExecutorService(serverKey, prop);
			Connection connection = factory.newConnection(es);
			return wrap(connection);
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.rabbitmqConfiguration, new Object[] { e.getMessage() });
		}

	}

	private static ExecutorService getExecutorService(String serverKey, Properties prop) {
		// Without threadNumber the pool has 10 threads, and " 4 " gives 4 after trimming. Each
		// server key gets its own pool.
		int threadNum = DEFAULT_THREAD_NUM;
		String str = prop.getProperty("threadNumber");
		if (str != null) {
			threadNum = Integer.parseInt(str.trim());
		}
		ExecutorService es = Executors.newFixedThreadPool(threadNum, new ThreadFactory() {
			private AtomicInteger atomicInteger = new AtomicInteger(0);

			@Override
			public Thread newThread(Runnable r) {
				// Threads are named MQ-rabbit-pool-1, -2 and so on. The counter belongs to one
				// pool, so these names repeat across server keys.
				return new Thread(r, "MQ-rabbit-pool-" + atomicInteger.incrementAndGet());
			}
		});
		es = ThreadLifeCycleManager.wrapExecutorService(es);
		return es;
	}

	private static Connection wrap(Connection connection) {
		// Returns the connection unchanged.
		return connection;
	}
}
