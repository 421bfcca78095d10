/*
 * A Rhino Context subclass that acts as the per-thread script virtual machine.
 * KContextFactory.makeContext builds it, and the constructor sets interpreted ES6 execution and
 * the default limits. KContext.begin enters it and runs init: the scope is created if absent, the
 * wrap factory, security controller and class shutter are installed on the outermost entry, the
 * standard objects are loaded, and the built-in classes and constants are defined. After that it
 * runs an optional Initializer and stores the context in the thread's debug cache. During
 * execution KContextFactory reads startTime, the timeouts and the instruction counters. Objects
 * registered through addScriptObject are released together by __releaseAllScriptObject.
 */
package kd.bos.script.jsengine;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.script.Initializer;
import kd.bos.script.ScriptClassInfo;
import kd.bos.script.ScriptContext;
import kd.bos.script.ScriptObject;
import kd.bos.script.ScriptTracker;
import kd.bos.script.Todo;
import kd.bos.script.VarProvider;
import kd.bos.script.debug.DebugCache;
import kd.bos.script.debug.DebugManager;
import kd.bos.script.debug.DebugPropertyNames;
import kd.bos.script.jsengine.debug.DebugIdThread;
import kd.bos.script.jsengine.def.KNamespace;
import kd.bos.script.jsengine.def.typemap.JSEngineInnerType;
import kd.bos.script.jsengine.def.typemap.KJsType;
import kd.bos.script.jsengine.mate.KClassShutter;
import kd.bos.script.jsengine.mate.KContextEnv;
import kd.bos.script.jsengine.mate.KSecurityController;
import kd.bos.script.jsengine.mate.KSecurityDomain;
import kd.bos.script.jsengine.mate.KWrapFactory;
import kd.bos.script.util.ScriptLookup;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.KVMBridge;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.Debugger;

/**
 * 
 * 脚本运行环境，脚本虚拟机
 * 
 *
 */
public final class KContext extends Context implements ScriptContext {

	/**
	 * Held through weak references so that registering an object does not keep it reachable.
	 * __releaseAllScriptObject releases and clears every entry, then empties the set.
	 */
	private Set<WeakReference<ScriptObject>> allScriptObjectSet=new HashSet<>();

	/**
	 * Casts the thread's current Rhino context, so this gives null when none is entered and throws
	 * ClassCastException if that context is not a KContext.
	 */
	public static KContext get() {
		return (KContext) Context.getCurrentContext();
	}

	private ClassLoader classLoader;

	private boolean safeModel;
	
	//反序列化绑定的处理
	private ScriptLookup scriptLookup;
	// 脚本开始执行的时间
	private long startTime;
	// 运行超时时间
	private long timeout;
	private long debugTimeout;
	// 最大执行指令集数量
	private long maxInstructions;
	// 当前运行指令数
	private long currentInstructions;

	/**
	 * True only while defineInitClasses runs with inner=true. Its finally block resets the flag
	 * even when a class fails to load.
	 */
	private boolean definingInnerClass = false;

	private KScope scope;
	
	private KSecurityDomain securityDomain;
	
	private VarProvider vp;
	
	/**
	 * Rhino calls this through KContextFactory.makeContext. The limits set here are defaults that
	 * callers may replace with setLimit before running scripts.
	 */
	public KContext(ContextFactory factory) {
		super(factory);
		// 默认解释执行
		setOptimizationLevel(KConst.scriptOptimizationLevel);
		// 默认使用ES6支持
		setLanguageVersion(Context.VERSION_ES6);
		// 设置默认非IDE校验模式
		setValidateModel(false);
		// 默认值
		setLimit(KConst.timeOut, KConst.debugTimeOut, KConst.max_instructions, KConst.instructionObserverThreshold);
	}

	private boolean validateModel;

	/**
	 * 设置开启语法校验模式,开启后使用专用的scriptable
	 * 
	 * @param validateModel
	 */
	public void setValidateModel(boolean validateModel) {
		// Returns early when the mode is unchanged, so the current error collector is replaced
		// only on a real switch.
		if (this.validateModel == validateModel) {
			return;
		}
		this.validateModel = validateModel;
		setErrorReporter(new KErrorCollector(validateModel));
	}

	// 校验模式下返回CompilerEnvirons.ideEnvirons()，开启原生js的语法检查
	protected CompilerEnvirons createCompilerEnvirons() {
		// In validate mode the compiler settings come from Rhino's IDE preset instead of this
		// context, so the optimization level and language version set on the context are not
		// applied.
		if (this.validateModel == true) {
			return CompilerEnvirons.ideEnvirons();
		}
		CompilerEnvirons compilerEnv = new CompilerEnvirons();
		compilerEnv.initFromContext(this);
		return compilerEnv;
	}

	/**
	 * maskDebug(true) fills these fields and maskDebug(false) writes them back.
	 */
	private Debugger mask_debugger;
	private Object mask_contextData;
	private int mask_optimizationLevel;
	private boolean mask_generatingDebug;

	// 临时屏蔽DEBG
	private boolean maskDebug = false;

	/**
	 * 临时屏蔽调试逻辑，主要用于避免内部JS库的调试
	 * 
	 * @param maskDebug 屏蔽开关
	 */
	public void maskDebug(boolean maskDebug) {
		// The guard keeps a second masking call from overwriting the saved debugger with the null
		// that the first call installed.
		if (this.maskDebug == maskDebug) {
			return;
		}
		// 启用屏蔽
		if (maskDebug == true) {
			// 0.保存调试器和调试上下文
			mask_debugger = getDebugger();
			mask_contextData = getDebuggerContextData();
			mask_optimizationLevel = getOptimizationLevel();
			mask_generatingDebug = isGeneratingDebug();
			// 1.设置非调试器和空调试上下文对象
			setDebugger(null, null);
			// Forces interpreted mode while masked. The saved level comes back when masking ends.
			setOptimizationLevel(-1);
			setGeneratingDebug(false);
		} else {// 取消屏蔽
				// 1.还原调试器和调试上下文对象
			setGeneratingDebug(mask_generatingDebug);
			setOptimizationLevel(mask_optimizationLevel);
			setDebugger(mask_debugger, mask_contextData);
		}
		this.maskDebug = maskDebug;
	}

	public boolean isDebugModel() {
		// While masked, the context counts as not debugging, so KContextFactory applies the normal
		// timeout instead of the debug one.
		if (maskDebug) {
			return false;
		}
		return getDebugger() != null;
	}

	public boolean isDefiningInnerClass() {
		return definingInnerClass;
	}

	/**
	 * begin runs this on every entry. firstEnter is true only when Rhino's enter count is 1, which
	 * is the outermost entry on the thread.
	 */
	void init(ClassLoader appLoader, boolean safeModel, boolean firstEnter) {
		classLoader = appLoader;
		this.safeModel = safeModel;

		// An existing scope is kept, so re-entering reuses the same globals and the definitions
		// below are applied to it again.
		if (getScope() == null) {
			setScope(new KScope());
		}

		// 记录脚本运行时间
		startTime = System.currentTimeMillis();

		// 第一次运行设置控制策略
		if (firstEnter == true) {
			// 修改外部JavaScript与正常JavaScript Val转换策略
			setWrapFactory(KWrapFactory.INSTANCE);
			setSecurityController(new KSecurityController());
			// The class shutter is installed only when Rhino returns a setter.
			ClassShutterSetter classShutterSetter = getClassShutterSetter();
			if (classShutterSetter != null) {
				classShutterSetter.setClassShutter(KClassShutter.INSTANCE);
			}
		}

		// 绑定脚本当前模式(线程级需要重新绑定)
		getClassShutter().setSafeModel(safeModel);

		if (safeModel == true) {
			// 安全模式 清除部分静态库
			initSafeStandardObjects(scope);
			getClassShutter().setAllow(".*");
		} else {
			// 非安全模式，加载所有标准库
			initStandardObjects(scope);
		}

		// Rhino's own Iterator makes way for the SDK's Iterator (KIterator), which Java iterators convert to
		scope.delete(JSEngineInnerType.Iterator.name());
		// 导入必须引入的JS库
		defineInitClasses(KUtil.loadDefineFile(KConst.sdk_script_class_file), true);
		// 导入必须初始化的系统变量
		defineInitObjects(KUtil.loadDefineFile(KConst.sdk_script_const_file));

		// 定义值为对象的函数
		Class<?> scopeCls = scope.getClass();
		// Exposes the functions exported by the scope's own class as non-enumerable properties of
		// the scope, so property enumeration does not list them.
		scope.defineFunctionProperties(KUtil.getExportNames(scopeCls), scopeCls, ScriptableObject.DONTENUM);
	}

	/**
	 * 引用并导入脚本类文件
	 * 
	 * @param defs
	 */
	protected int defineInitClasses(String defs, boolean inner) {
		// Returns the number of entries in the parsed list. Each failure is rethrown wrapped by
		// KRuntime.
		try {
			if (inner) {
				definingInnerClass = true;
			}
			List<String> list = KUtil.toDefineClassConfig(defs);
			for (String cls : list) {
				// A nested entry that contains '/' comes back through require with inner=false,
				// which leaves the outer flag set.
				require(cls);
			}
			return list.size();
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		} finally {
			if (inner) {
				definingInnerClass = false;
			}
		}
	}

	/**
	 * 引用并导入脚本对象
	 * 
	 * @param defs
	 */
	protected void defineInitObjects(String defs) {
		try {
			List<String[]> list = KUtil.toDefineVarConfig(defs);
			for (String[] pair : list) {
				String var = pair[0];
				// The cast is unchecked. A class that is not a ScriptObject fails later, at the
				// ScriptObject cast in createObject, and any failure here is wrapped.
				Class<? extends ScriptObject> scritableCls = (Class<? extends ScriptObject>) Class.forName(pair[1]);
				defineConst(var, scritableCls);
			}
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	/**
	 * 进入一个JavaScript脚本执行上下文，建议在{@link Context#exit()}中进行。
	 * 
	 * @param classLoader
	 * @param safeModel
	 * @param si
	 * @return
	 */
	static KContext begin(ClassLoader classLoader, boolean safeModel, Initializer si) {
		// Context.enter uses the global factory that KContextFactory installs, which is why the
		// cast to KContext holds.
		KContext context = (KContext) Context.enter();
		KContextEnv.onBegin(context);
		// getEnterCount() == 1 means this is the first entry, so the one-time policies are
		// installed only then.
		context.init(classLoader, safeModel, KVMBridge.getEnterCount() == 1);
		if (si != null) {
			si.init(context);
		}
		String debugId = DebugIdThread.getDebugId();
		// When the thread carries a debug id, this context is stored in that id's debug cache.
		if (debugId != null) {
			DebugCache debugCache = DebugManager.getDebugCache(debugId);
			debugCache.set(DebugPropertyNames.instance.context, context);
		}
		return context;
	}

	/**
	 * 关闭一个JavaScript脚本执行上下文，建议在{@link Context#exit()}中进行。
	 */
	public void end() {
		// Only notifies KContextEnv. It does not exit the Rhino context.
		KContextEnv.onEnd(this);
	}

	public void __releaseAllScriptObject() {
		// Releases every object that is still reachable and clears its reference. References whose
		// objects were already collected are skipped.
		allScriptObjectSet.forEach(obj->{
			if(obj.get()!=null) {
				obj.get().__release();
				obj.clear();
			}
		});
		// Logs the number of entries before the set is emptied.
		ScriptTracker.track("KContext.end: clear allScriptObjectSet="+ allScriptObjectSet.size());
		allScriptObjectSet.clear();
	}	
	
	/**
	 * 设置环境作用域，设置环境变量。
	 * 
	 * @param scope
	 */
	void setScope(KScope scope) {
		this.scope = scope;
	}

	/**
	 * 获取环境变量值。
	 * 
	 * @return
	 */
	public KScope getScope() {
		return scope;
	}

	public KClassShutter getClassShutter() {
		// Returns the same singleton for every context.
		return KClassShutter.INSTANCE;
	}

	protected void onStart() {
		Todo.todo("计时等脚本监控");
	}

	protected Object onError(Throwable e) {
		// Prints the stack trace and returns the throwable itself as the result.
		e.printStackTrace();
		return e;
	}

	protected void onStop() {

	}

	@Override
	public <T> T get(String var) {
		// Reads the value from the scope, converts it to Java, and casts it unchecked to the
		// caller's type.
		return (T) KJsType.js2java(scope.get(var));
	}

	@Override
	public void set(String var, Object value) {
		// Converts the Java value for this scope before storing it.
		scope.put(var, scope, KJsType.java2js(value, scope));
	}

	@Override
	public void setConst(String var, Object value) {
		// Same as set, but stores the value as a constant with putConst.
		scope.putConst(var, scope, KJsType.java2js(value, scope));
	}

	final void importClass(Class<?>... classes) {
		for (Class<?> cls : classes) {
			// Registers each class under its JS namespace in the scope.
			KNamespace.defineNamespace(scope, KJsType.getJSNameSpace(cls), cls);
		}
	}

	/**
	 * 导入模块配置文件中定义的类
	 * 
	 * @param moduleConfURL
	 * @return
	 */
	int importModule(URL moduleConfURL) {
		return defineInitClasses(KUtil.loadDefineFile(moduleConfURL), false);
	}

	@Override
	public void require(String... modulesOrClasses) {
		// A null array is ignored, but a null element fails at trim.
		if (modulesOrClasses == null) {
			return;
		}
		for (String res : modulesOrClasses) {
			res = res.trim();
			// A '/' marks a definition-file path whose listed classes are loaded. Anything else is
			// treated as a fully qualified class name, for example "a.b.C", and is registered
			// under its namespace.
			if (res.indexOf('/') != -1) {
				defineInitClasses(KUtil.loadDefineFile(res), false);
			} else {
				// 暂时仅支持类，无法支持方法导入 可通过Script进行封装定义
				try {
					Class<?> cls = Class.forName(res);
					KNamespace.defineNamespace(scope, KJsType.getJSNameSpace(cls), cls);
				} catch (Exception e) {
					throw KRuntime.wrapRuntimeException(e);
				}
			}
		}
	}

	
	
	
	private ScriptObject defineConst(String constName, Class<? extends ScriptObject> scritableCls,
			Object... constructArgs) {
		// Creates the object and binds it as a constant in the scope under constName.
		ScriptObject jsObject = createObject(scritableCls, constructArgs);
		setConst(constName, jsObject);
		return jsObject;
	}

	public ScriptObject createObject(Class<? extends ScriptObject> scritableCls, Object... constructArgs) {
		try {
			// Imports the class first so that its constructor exists under its namespace before
			// newObject looks it up.
			importClass(scritableCls);
			String scriptableClsName = KJsType.getJSTypeName(scritableCls);
			if (constructArgs == null) {
				constructArgs = ScriptRuntime.emptyArgs;
			}
			Scriptable clsScope = scope;
			String namespace = KJsType.getJSNameSpace(scritableCls);
			// An empty namespace leaves clsScope as the global scope. Otherwise the namespace
			// scope is looked up or created.
			if (namespace.length() > 0) {
				clsScope = KNamespace.defineNamespace(scope, namespace);
			}
			Scriptable jsObject = newObject(clsScope, scriptableClsName, constructArgs);
			return (ScriptObject) jsObject;
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	public Scriptable createObject(String namespace, String jsTypeName, Object... constructArgs) {
		Scriptable clsScope = scope;
		// A null or blank namespace uses the global scope. Unlike the class-based overload, null
		// constructor arguments are passed through unchanged.
		if (namespace != null && namespace.trim().length() > 0) {
			clsScope = KNamespace.defineNamespace(scope, namespace);
		}
		return newObject(clsScope, jsTypeName, constructArgs);
	}

	/**
	 * 返回当前上下文是否是安全模式。
	 * 
	 * @return
	 */
	public final boolean isSafeModel() {
		return safeModel;
	}

	/**
	 * 返回当前环境下脚本使用的ClassLoader。
	 * 
	 * @return
	 */
	public final ClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * 设置限制参数，参限制参数值需大于0；
	 * 
	 * @param timeout
	 *            执行超时配置；
	 * @param debugTimeout
	 *            调试模式下执行超时配置；
	 * @param maxInstructions
	 *            执行指令集总数配置；
	 * @param instructionObserverThreshold
	 *            观察指令阀值配置；
	 */
	public void setLimit(long timeout, long debugTimeout, long maxInstructions, int instructionObserverThreshold) {
		// KContextFactory skips the time check when the chosen timeout is 0 or less, and skips the
		// instruction check when maxInstructions is 0 or less.
		this.timeout = timeout;
		this.debugTimeout = debugTimeout;
		this.maxInstructions = maxInstructions;
		setInstructionObserverThreshold(instructionObserverThreshold);
	}

	/**
	 * 获取执行超时配置；
	 * 
	 * @return
	 */
	public long getTimeout() {
		return this.timeout;
	}

	/**
	 * 获取调试模式下执行超时配置
	 * 
	 * @return
	 */
	public long getDebugTimeout() {
		// TODO 需要Debug模式单独设置
		// 暂用普通的Timeout控制
		return this.timeout;
	}

	/**
	 * 脚本开始执行的系统时间
	 * 
	 * @return
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * 获取运行指令集最大总数配置；
	 * 
	 * @return
	 */
	public long getMaxInstructions() {
		return this.maxInstructions;
	}

	/**
	 * 获取当前脚本已运行的指令集总数；
	 * 
	 * @return
	 */
	public long getCurrentInstructions() {
		// KContextFactory.observeInstructionCount adds to this value at each callback.
		return this.currentInstructions;
	}

	/**
	 * 设置当前脚本已运行的指令集总数；
	 * 
	 * @param currentInstructions
	 */
	public void setCurrentInstructions(long currentInstructions) {
		this.currentInstructions = currentInstructions;
	}

	public KSecurityDomain getSecurityDomain() {
		return securityDomain;
	}

	public void setSecurityDomain(KSecurityDomain securityDomain) {
		this.securityDomain = securityDomain;
	}


	public ScriptLookup getScriptLookup() {
		return scriptLookup;
	}


	@Override
	public void setScriptLookup(ScriptLookup scriptLookup) {
		this.scriptLookup = scriptLookup;
	}

	public void addScriptObject(ScriptObject so) {
		// WeakReference compares by identity, so adding the same object twice creates two entries,
		// and __releaseAllScriptObject then releases it twice.
		allScriptObjectSet.add(new WeakReference<>(so));
	}

	@Override
	public void setVarProvider(VarProvider vp) {
		this.vp = vp;
	}

	public VarProvider getVarProvider() {
		return vp;
	}

	@Override
	public Set<ScriptClassInfo> getDefinedClasses() {
		// Passes false to KJsType.getDefinedClasses, while getAllDefinedClasses passes true.
		return KJsType.getDefinedClasses(false);
	}

	@Override
	public Set<ScriptClassInfo> getAllDefinedClasses() {
		return KJsType.getDefinedClasses(true);
	}

}
