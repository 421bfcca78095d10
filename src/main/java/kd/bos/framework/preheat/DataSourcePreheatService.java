/*
 * Warms up data sources, the ID service and the ORM at startup. For every account in the current
 * environment it opens one data source per app id, logging and skipping any failure. For the first
 * account only, it also runs preheatIDServiceandORM under a temporary preheat request context.
 * isStarted always returns true.
 */
package kd.bos.framework.preheat;

import java.lang.reflect.Method;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 数据源、IDService、ORM预热服务。 先启动所有账套各应用的DataSource；再以第一个账套启动IDService与ORM预热。
 */
public class DataSourcePreheatService implements Service {

	private static Log log = LogFactory.getLog(DataSourcePreheatService.class);

	@Override
	public String getName() {
		return DataSourcePreheatService.class.getSimpleName();
	}

	@Override
	public void start() {
		log.info("Preheating Datasource, IDService and ORM.");
		String[] appIds = Instance.getAppIds();
		// When no app ids are configured, the basedata, permission, log and workflow route keys
		// are used instead.
		if (appIds == null || appIds.length == 0) {
			appIds = new String[] { DBRoute.basedata.getRouteKey(), DBRoute.permission.getRouteKey(),
					DBRoute.log.getRouteKey(), DBRoute.workflow.getRouteKey() };
		}

		boolean preheartDB = false;

		for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
			String tenantId = account.getTenantId();
			String accountId = account.getAccountId();

			for (String appId : appIds) {
				try {
					DataSourceFactory.getDataSource(tenantId, appId, accountId, false);
				} catch (Throwable e) {
					log.warn("PreHeat datasource failed: tenantId=" + tenantId + ", appId=" + appId + ", accountId="
							+ accountId + ", cause by " + e.getMessage(), e);
				}
			}

			if (!preheartDB) {
				preheatIDServiceandORM(tenantId, accountId);
				// This is set even when the preheat failed, because preheatIDServiceandORM logs
				// and swallows its errors; later accounts never retry it.
				preheartDB = true;
			}
		}

	}

	private void preheatIDServiceandORM(String tenantId, String accountId) {
		// The caller's context is saved so the finally block restores it after createForPreheat,
		// even on the early return from catch.
		RequestContext rc = RequestContext.get();
		try {
			RequestContextCreator.createForPreheat(tenantId, accountId);

			DB.genGlobalLongId();

			Method preheat = Class.forName("kd.bos.orm.ORMPreheater").getMethod("preheat");
			// Invoking with a null target calls preheat as a static method.
			preheat.invoke(null);
		} catch (Throwable e) {
			log.warn("Preheat IDService or ORM failed: " + e.getMessage(), e);
			return;
		} finally {
			RequestContext.set(rc);
		}
	}

	@Override
	public void stop() {
	}

	@Override
	public boolean isStarted() {
		return true;
	}
}
