package kd.bos.actiondispatcher;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;

/**
 * Mapped to "*.do": "&lt;ctx&gt;/&lt;folder&gt;/&lt;method&gt;.do" calls the public method of that name of the
 * first class listed for the folder in the init parameter "actions" ("folder:class,class;folder:class"):
 * a method (HttpServletRequest, HttpServletResponse) with the request, a method without parameters
 * within an ApiRequestContext of the request. A (request, response) method that writes nothing (as
 * StandaloneAction.login outside standalone mode) leaves the request to the next class with that method.
 */
public class ActionDispatcherServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final Map<String, List<Class<?>>> actions = new HashMap<>();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		for (String folder : config.getInitParameter("actions").split(";")) {
			int p = folder.indexOf(':');
			List<Class<?>> classes = new ArrayList<>();
			for (String name : folder.substring(p + 1).split(",")) {
				try {
					classes.add(Class.forName(name.trim()));
				} catch (ClassNotFoundException e) {
					throw new ServletException("action class not found: " + name, e);
				}
			}
			actions.put(folder.substring(0, p).trim(), classes);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		int slash = path.lastIndexOf('/');
		String methodName = path.substring(slash + 1, path.length() - ".do".length());
		String folder = path.substring(path.lastIndexOf('/', slash - 1) + 1, Math.max(slash, 0));
		List<Class<?>> classes = actions.get(folder);
		if (classes == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		boolean handled = false;
		for (Class<?> action : classes) {
			for (Method method : action.getMethods()) {
				if (!method.getName().equals(methodName)) {
					continue;
				}
				Class<?>[] types = method.getParameterTypes();
				try {
					if (types.length == 2 && types[0] == HttpServletRequest.class && types[1] == HttpServletResponse.class) {
						method.invoke(action.newInstance(), request, response);
						handled = true;
						if (response.isCommitted()) {
							return;
						}
						continue;
					}
					if (types.length == 0) {
						ApiRequestContext.initThreadLocal(request, response);
						try {
							method.invoke(action.newInstance());
						} finally {
							ApiRequestContext.clear();
						}
						return;
					}
				} catch (InvocationTargetException e) {
					throw new ServletException(e.getCause());
				} catch (ReflectiveOperationException e) {
					throw new ServletException(e);
				}
			}
		}
		if (!handled) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}
