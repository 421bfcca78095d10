/*
 * Tests sessions kept in the distributed session cache. The first test creates a session from an
 * attribute map, reads and writes its attributes through DAOs from SessionDAOFactory, checks that
 * its id is listed by RedisSessionableCache, and removes it. The second test creates a session
 * with a timeout of 1, starts SessionManagerService and polls the cache until the id drops out.
 * Meanwhile it captures SessionTimeoutListener's log output with a logback ListAppender, to
 * confirm the listener ran for that id. Both tests use the account "a-f2", and the first one edits
 * the static touchTimestampMap that DistributeCacheSessionDAO keeps.
 */
package kd.bos.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import kd.bos.framework.lifecycle.services.SessionManagerService;
import kd.bos.logging.LogFactory;
import kd.bos.session.impl.DistributeCacheSessionDAO;
import kd.bos.web.SessionTimeoutListener;

/**
 * F2: sessions in the distributed session cache (Redis 127.0.0.1:6379), and their expiry by
 * SessionManagerService.
 */
public class SessionManagerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		LocalClusterConfig.load();
		// logging is set up (and its appenders reset) before the test's appender is added
		LogFactory.getLog(SessionManagerTest.class);
	}

	@Test
	public void createReadRemove() throws Exception {
		Map<String, String> info = new HashMap<>();
		info.put("tenantId", "t-f2");
		info.put("accountId", "a-f2");
		info.put("userId", "u-f2");
		// The second argument is the session's timeout. The expiry test passes 1 so that its
		// session lapses while the service runs.
		String sessionId = SessionManager.newSession(info, 60);
		try {
			SessionDAO dao = SessionDAOFactory.getSessionDAO(sessionId);
			assertEquals("u-f2", dao.getAttribute("userId"));
			assertEquals("a-f2", dao.getAttributesAsMap(new String[] { "tenantId", "accountId" }).get("accountId"));
			dao.setAttribute("language", "zh_CN");
			// A new DAO from the factory sees the value, so setAttribute writes to the shared
			// cache and not only to the DAO instance.
			assertEquals("zh_CN", SessionDAOFactory.getSessionDAO(sessionId).getAttribute("language"));
			assertTrue(new RedisSessionableCache().getSessionIds().contains(sessionId));
			// a listing of the sessions does not touch them, so an idle one still times out
			Field touches = DistributeCacheSessionDAO.class.getDeclaredField("touchTimestampMap");
			touches.setAccessible(true);
			Map<?, ?> touched = (Map<?, ?>) touches.get(null);
			touched.remove(sessionId);
			assertTrue(SessionQuery.getUserSessions("a-f2", "u-f2").contains(sessionId));
			assertFalse(touched.containsKey(sessionId));
		} finally {
			// Runs even when an assertion fails, so the session does not outlive the test.
			SessionManager.removeSession(sessionId);
		}
		// After removal a DAO for the same id still exists but holds no attributes.
		assertNull(SessionDAOFactory.getSessionDAO(sessionId).getAttribute("userId"));
		// the id stays listed until the session manager finds it gone
		new RedisSessionableCache().removeSessionId(sessionId);
	}

	@Test
	public void timedOutSessionIsExpiredAndListenersCalled() throws Exception {
		// The SLF4J logger is cast to logback's Logger because addAppender is defined only there.
		Logger logger = (Logger) LoggerFactory.getLogger(SessionTimeoutListener.class.getName());
		ListAppender<ILoggingEvent> events = new ListAppender<>();
		// A logback appender drops events until it is started.
		events.start();
		logger.addAppender(events);

		String sessionId = SessionManager.newSession("t-f2", "a-f2", "u-f2-timeout", 1);
		RedisSessionableCache cache = new RedisSessionableCache();
		assertTrue(cache.getSessionIds().contains(sessionId));

		SessionManagerService service = new SessionManagerService();
		service.start();
		try {
			// one status bucket is scanned per second; 16 buckets by default
			long end = System.currentTimeMillis() + 40000;
			while (cache.getSessionIds().contains(sessionId) && System.currentTimeMillis() < end) {
				Thread.sleep(500);
			}
		} finally {
			// Stopping the service and detaching the appender in finally keeps scans and captured
			// events from reaching later tests.
			service.stop();
			logger.detachAppender(events);
		}
		assertFalse(cache.getSessionIds().contains(sessionId));
		boolean told = false;
		for (ILoggingEvent event : events.list) {
			// One event that mentions the session id is enough.
			told |= event.getFormattedMessage().contains(sessionId);
		}
		assertTrue("SessionTimeoutListener was not called", told);
	}
}
