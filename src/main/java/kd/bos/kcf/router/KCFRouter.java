/*
 * Maps a request's relative URL to a service object: register appends rules, and routeTo scans
 * them in registration order, so the first matching rule wins, copies its path variables into the
 * context and returns that rule's instance.
 */
package kd.bos.kcf.router;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.kcf.KCFException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;

public class KCFRouter {
	private static List<RouteRule> route_paths = new ArrayList<>();

	public static ServiceType routeTo(ServiceContext ctx) {
		String url = ctx.getRequest().getRelativeUrl();
		for(RouteRule router: route_paths) {
			if(router.matchedUrl(url)) {
				Map<String, String> vars =router.extractVars(url);
				ctx.putEnvVars(vars);
				return router.getInstance(ctx.getConfig());
			}
		}
		// Reached only when no rule matches; the URL goes into the exception message.
		throw KCFException.InternalFmtEx("未注册URL %s的服务类型",url);
	}
	
	/** 注册路由 */
	public static void register(String route_exp, Class<?> clazz, boolean singleton) {
		RouteRule path=new RouteRule();
		path.setExpression(route_exp);
		path.setServiceClass(clazz);
		path.setSingleton(singleton);
		route_paths.add(path);
	}
	
	public static void register(String regex, Class<?> clazz) {
		register(regex,clazz,true);
	}
}
