/*
 * Abstract entry point of the computation engine. Concrete subclasses build DataSets from
 * collections, iterators, JDBC result sets or Input sources, and run the job through execute. The
 * static create factory first reuses an Environment held for the key by the current ThreadContext.
 * Failing that, it resolves the environment from an AlgoConfig built for the key. Loading the
 * class runs AlgoSystemInit.init before any factory or instance method is reached.
 */
package kd.bos.algo;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.env.jvm.JvmEnvironment;
import kd.bos.algo.util.AlgoSystemInit;

public abstract class Algo {

    static {
        AlgoSystemInit.init();
    }

    public abstract DataSet createDataSet(Collection<Object[]> data, RowMeta rowMeta);

    public abstract DataSet createDataSet(Iterator<Object[]> it, RowMeta rowMeta);

    public abstract DataSet createDataSet(ResultSet rs);

    public abstract DataSet createDataSet(ResultSet rs, RowMeta rowMeta);

    public abstract DataSet createDataSet(Input... inputs);

    public abstract DataSetBuilder createDataSetBuilder(RowMeta rowMeta);

    public abstract void execute();

    public static Algo create(String algoKey) {
        // When no context is current, or it holds no environment for this key, a fresh AlgoConfig
        // is built. Each such call outside a context therefore creates a new instance.
        ThreadContext ctx = ThreadContext.getCurrent();
        if (ctx != null) {
            Environment env = ctx.getEnv(algoKey);
            if (env != null) {
                return env;
            }
        }

        AlgoConfig config = new AlgoConfig(algoKey);
        return create(config);
    }

    public static Algo create(AlgoConfig config) {
        // With neither a system property nor an environment variable set, the environment defaults
        // to JVM.
        AlgoEnv env = config.getEnv(AlgoEnv.JVM);
        switch (env) {
            case JVM: {
                return new JvmEnvironment(config);
            }
            default: {
                return null;
            }

        }

    }


    public CachedDataSet.Builder createCachedDataSetBuilder(RowMeta rowMeta, CacheHint hint) {
        return new CachedDataSetBuilder(rowMeta, hint, null);
    }

    static public CachedDataSet getCacheDataSet(String cacheId) {
        return new CachedDataSetImpl(cacheId);
    }
}
