/*
 * Static facade that keeps a per-thread stack of TXContext objects, linked through their parents.
 * Each declareBegin pushes a context that points to the current one, and doEnd pops back to the
 * parent that TXContext.end returns. Connection requests go to the current declared context, or
 * else to a lazily created implicit NOT_SUPPORTED context held in a separate thread local. Each
 * begin must be paired with an end, usually through TXHandle; checkLeak unwinds and reports any
 * declared contexts left open.
 */
package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceInfoProvider;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ThreadLocals;

public final class TX {
	private static final String implicit_transaction_tag = "Implicit-transaction";//隐式事务
	private static final String noname_transaction_tag = "noname";

	/**
	 * Per-thread response exception, which checkLeak chains as the cause of a leak error.
	 */
	private static final ThreadLocal<Throwable> thException = ThreadLocals.create(null);
	private static final ThreadLocal<TXContext> tx_holder = new ThreadLocal<>();
	/**
	 * Implicit context used only while no declared transaction exists; doEnd neither stacks nor
	 * clears it.
	 */
	private static final ThreadLocal<TXContext> out_tx_holder = ThreadLocals.create(null);
	/**
	 * Empty anonymous implementation that relies on the provider's defaults until
	 * __setDataSourceProvider replaces it.
	 */
	static DataSourceInfoProvider dsProvider = new DataSourceInfoProvider() {};
	
	public static void __setDataSourceProvider(DataSourceInfoProvider dsProvider) {
		TX.dsProvider = dsProvider;
	}
	
	/**
	 * Tenant and account come from the thread's RequestContextInfo; the current or implicit
	 * context picks the connection using dsProvider.
	 */
	public static Connection getConnection(String routeKey, boolean readOnly, String... useTables) throws Exception {
		RequestContextInfo rc = RequestContextInfo.get();
		return getCurrentOrCreateImplicitTXContext().getConnection(rc.getTenantId(), routeKey, rc.getAccountId(), readOnly, dsProvider, useTables);
	}
	
	public static Connection getSplittingReadConnection(Set<DBConfig> dbConfigSet) {
		return getCurrentOrCreateImplicitTXContext().getSplittingReadConnection(dbConfigSet);
	}
	
	/**
	 * Lookup order is the declared transaction first, then the thread's implicit context. On first
	 * use that context is created with NOT_SUPPORTED, the implicit tag and the flag true, and
	 * later calls on the thread reuse it while no declared transaction is active.
	 */
	private static TXContext getCurrentOrCreateImplicitTXContext() {
		TXContext ctx = tx_holder.get();
		if(ctx == null) {
			ctx = out_tx_holder.get();
			if(ctx == null) {
				ctx = new TXContext(Propagation.NOT_SUPPORTED, null, implicit_transaction_tag, true);
				out_tx_holder.set(ctx);
			}
		}
		
		return ctx;
	}

	/**
	 * Because of short-circuiting, no implicit context is created when splitting reads are off or
	 * not read-only-first.
	 */
	public static boolean __canQueryOnReadOnlyDB(String tenantId, String routeKey, String accountId, String... useTables) {
		//读写分离可用且只读优先时，再由当前事务上下文判断能否走只读库
		return DB.isSplittingReadEnable() && DB.isSplittingReadOnlyFirst()
				&& getCurrentOrCreateImplicitTXContext().canQueryOnReadOnlyDB(tenantId, routeKey, accountId, dsProvider, useTables);
	}


	/**
	  * 等价于required
	  *
 	*/
	@Deprecated
	public static void begin() {
		beginRequired();
	}


	/**
	  * 等价于requiresNew
	  *
 	*/
	@Deprecated
	public static TXHandle beginNew() {
		return beginNew(noname_transaction_tag);
	}
	@Deprecated
	public static TXHandle beginNew(String tag) {
		return declareBegin(Propagation.REQUIRES_NEW, tag);
	}
	/**
	  * 新建一个事务，dblink上开新事务。
	  *
 	 */
	public static TXHandle requiresNew() {
		return requiresNew(noname_transaction_tag);
	}
	public static TXHandle requiresNew(String tag) {
		return declareBegin(Propagation.REQUIRES_NEW, tag);
	}
	@Deprecated
	public static TXHandle beginRequired() {
		return beginRequired(noname_transaction_tag);
	}
	@Deprecated
	public static TXHandle beginRequired(String tag) {
		return declareBegin(Propagation.REQUIRED, tag);
	}
	/**
	  * 新建一个事务，dblink连接会共享连接。
	  *
 	 */
	public static TXHandle required() {
		return required(noname_transaction_tag);
	}
	public static TXHandle required(String tag) {
		return declareBegin(Propagation.REQUIRED, tag);
	}
	@Deprecated
	public static TXHandle beginNotSupported() {
		return beginNotSupported(noname_transaction_tag);
	}
	@Deprecated
	public static TXHandle beginNotSupported(String tag) {
		return declareBegin(Propagation.NOT_SUPPORTED, tag);
	}

	/**
	  * 声明这段逻辑不需要用到事务时，可以开启本方法表明意图，这样就可以避开主库，从只读库查询。
	  *
 	 */
	public static TXHandle notSupported() {
		return notSupported(noname_transaction_tag);
	}
	public static TXHandle notSupported(String tag) {
		return declareBegin(Propagation.NOT_SUPPORTED, tag);
	}

	/**
	 * The new context takes the current one as its parent (null for the outermost) and becomes
	 * current; callers end it through the returned handle.
	 */
	private static TXHandle declareBegin(Propagation propagation, String tag) {
		TXContext tc = new TXContext(propagation, tx_holder.get(), tag, false);
		tx_holder.set(tc);
		return new TXHandle(tc);
	}
	
	/**
	 * Throws IllegalStateException when no declared transaction exists, since it goes through
	 * getCtx.
	 */
	public static TXHandle __getTransRootTXHandle() {
		return getCtx().getTransRoot().getHandle();
	}

	@Deprecated
	public static void markRollback() {
		doMarkRollback();
	}

	/**
	 * Does nothing outside a declared transaction and marks only the innermost context; the
	 * implicit context is never reached here.
	 */
	static void doMarkRollback() {
		TXContext cur = tx_holder.get();
		if(cur != null) {
			cur.markRollback();
		}
	}

	/**
	  * 在事务中一般不建议直接使用begin、beginNew及end， 更推荐用 {@link kd.bos.db.tx.TXHandle} 的 {@link kd.bos.db.tx.TXHandle#begin()} 及 {@link TXHandle#close()} 方法来保证对称的开启和关闭。
	  *
 	*/
	@Deprecated
	public static void end() {
		doEnd();
	}

	/**
	 * The thread local is restored to the parent, or cleared, before any end error is thrown, so a
	 * failed end still pops the stack; onEnded runs only when end reported no exception.
	 */
	static void doEnd() {
		TXContext cur = getCtx();
		Pair<TXContext, RuntimeException> ret = cur.end();
		TXContext parent = ret.getKey();
		if(parent == null) {
			tx_holder.remove();
		} else {
			tx_holder.set(parent);
		}
		
		if(ret.getValue() != null) {
			throw ret.getValue();
		}
		
		cur.onEnded();
	}


	/**
	 * Only declared contexts count; an existing implicit context does not make this true.
	 */
	static boolean inTX() {
		return tx_holder.get() != null;
	}

	/**
	  * 获取当前事务传播级别。 如果当前没事务，就认为是 NOT_SUPPORTED 的。
	  *
 	*/
	public static Propagation getPropagation() {
		TXContext cur = tx_holder.get();
		return (cur == null)? Propagation.NOT_SUPPORTED : cur.propagation();
	}
	/**
	 * Unlike getPropagation, this throws instead of falling back, and it ignores the implicit
	 * context.
	 */
	static TXContext getCtx() {
		TXContext cur = tx_holder.get();
		if(cur == null) {
			throw new IllegalStateException("No transaction exists(ensure call begin before).");
		}
		return cur;
	}

	public static void checkLeak() {
		checkLeak(getResponseException());
	}
	
	public static void __checkMultiDBWrited() {
		getCtx().checkMultiDBWrited();
	}

	/**
	  * 检查事务是否申明了end。 未end的事务会被逐个结束， 其中有非隐式事务未end时抛异常。
	  *
 	*/
	private static void checkLeak(Throwable throwException) {
		// Ends contexts from the innermost outward through end(), which pops tx_holder each time
		// until it is empty; contexts flagged implicit are ended but not counted. For example, two
		// nested declared contexts left open give count 2 and a message listing both. If an end
		// throws, that exception propagates and the remaining contexts stay open.
		TXContext cur = tx_holder.get();
		if(cur != null) {
			List<String> txStacks = new LinkedList<>();
			int count = 0;
			for(;cur != null;cur = tx_holder.get()) {
				if(!cur.isImplicitTX()) {//忽略隐式事务还未End的
					++count;
					txStacks.add(cur.toString());
				}
				end();
			}
			
			tx_holder.remove();
			if(count > 0) {
				String msg = ("检测到事务未end " + count + "次:\r\n" + txStacks);
				if(throwException == null) {
					throw new KDException(BosErrorCode.transactionLeak, msg);
				} else {
					// Unwraps the reflective wrapper so that the leak exception's cause is the
					// underlying error.
					if(throwException instanceof InvocationTargetException) {
						throwException = ((InvocationTargetException)throwException).getTargetException();
					}
					throw new KDException(throwException, BosErrorCode.transactionLeak, msg);
				}
			}
		}
	}
	
	/**
	 * 向当前事务添加提交监听器
	 */
	public static void addCommitListener(CommitListener cl) {
		// Throws when no declared transaction exists, so listeners cannot be attached to the
		// implicit context.
		getCtx().addCommitListener(cl);
	}

	public static Throwable getResponseException() {
		return thException.get();
	}

	public static void setResponseException(Throwable responseException) {
		TX.thException.set(responseException);
	}
	
	/**
	 * 用于标识当前事务是否处于优先走只读库的模式
	 */
	public static boolean isReadOnlyFirst() {
		// Without a declared transaction, this uses the global splitting-read settings instead of
		// consulting the implicit context.
		TXContext cur = tx_holder.get();
		return (cur == null)? (DB.isSplittingReadEnable() && DB.isSplittingReadOnlyFirst()) : cur.isReadOnlyFirst();
	}
	
	/**
	 * 用于获取本地事务的执行状态
	 * 
	 * */
	public static TXStat getStat() {
		return getCtx().getStat();
	}
	public static String getWrittenRouteKey() {
		TXContext cur = tx_holder.get();
		// Null when no declared transaction is active.
		return cur == null ? null : cur.getWrittenRouteKey();
	}
}
