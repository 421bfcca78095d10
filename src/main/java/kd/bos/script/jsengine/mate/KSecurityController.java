/*
 * Rhino SecurityController that puts generated classes in a new DefiningClassLoader and returns
 * the security domain unchanged.
 */
package kd.bos.script.jsengine.mate;

import org.mozilla.javascript.DefiningClassLoader;
import org.mozilla.javascript.GeneratedClassLoader;
import org.mozilla.javascript.SecurityController;

/**
 * 脚本安全控制器：生成类由脚本上下文的类加载器加载，安全域原样传递。
 */
public class KSecurityController extends SecurityController {

	@Override
	public GeneratedClassLoader createClassLoader(ClassLoader parentLoader, Object securityDomain) {
		// A new loader on each call, with the given parent loader.
		return new DefiningClassLoader(parentLoader);
	}

	@Override
	public Object getDynamicSecurityDomain(Object securityDomain) {
		// The domain is not restricted further; it is returned as given.
		return securityDomain;
	}
}
