/*
 * ClassShutter used as one shared instance whose mode and allow pattern are set per thread. Names
 * under the listed packages are always hidden. In safe mode a class is visible only when its full
 * name matches the thread's allow pattern; otherwise every other name is visible.
 */
package kd.bos.script.jsengine.mate;

import java.util.regex.Pattern;

import org.mozilla.javascript.ClassShutter;

/**
 * 控制脚本可见的Java类（及命名空间）。模式按线程绑定：敏感包始终不可见；安全模式下只有匹配允许规则的类可见。
 */
public class KClassShutter implements ClassShutter {

	public static final KClassShutter INSTANCE = new KClassShutter();

	// 与KDyDefine中禁止导出方法的敏感包一致
	private static final String[] hiddenPrefixes = { "java.io.", "java.nio.", "java.lang.instrument.",
			"java.lang.invoke.", "java.lang.reflect.", "java.lang.management." };

	/**
	 * Per-thread values stay on pooled threads until they are set again.
	 */
	private final ThreadLocal<Boolean> safeModel = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private final ThreadLocal<Pattern> allow = new ThreadLocal<>();

	private KClassShutter() {
	}

	public void setSafeModel(boolean safeModel) {
		this.safeModel.set(safeModel);
	}

	public void setAllow(String regex) {
		// null removes the pattern, so safe mode then hides every class.
		allow.set(regex == null ? null : Pattern.compile(regex));
	}

	@Override
	public boolean visibleToScripts(String fullClassName) {
		// Checked before safe mode, so no allow pattern can expose, for example, java.io.File.
		for (String prefix : hiddenPrefixes) {
			if (fullClassName.startsWith(prefix)) {
				return false;
			}
		}
		if (safeModel.get()) {
			Pattern pattern = allow.get();
			// matches() must cover the whole name. For example, "java\\.util\\..*" allows
			// java.util.ArrayList but not java.utilx.Foo.
			return pattern != null && pattern.matcher(fullClassName).matches();
		}
		return true;
	}
}
