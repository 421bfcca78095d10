/*
 * Names a cache target for a DataSet's rows by holding the RowMeta, a CacheHint and a generated
 * cache id.
 */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.CacheHint;
import kd.bos.algo.RowMeta;

public class DataSetCacheOutput extends AbstractOutput {
    private static final long serialVersionUID = 1632517490464953437L;
    private RowMeta rowMeta;
    private String cacheId;
    private CacheHint hint;

    public DataSetCacheOutput(RowMeta rowMeta) {
        this(rowMeta, null);
    }
    
    public DataSetCacheOutput(RowMeta rowMeta, CacheHint hint) {
        this.rowMeta = rowMeta;
        // A null hint, which the one-argument constructor always passes, is replaced by
        // CacheHint.getDefault().
        if (hint == null) {
            hint = CacheHint.getDefault();
        }
        this.hint = hint;
        // Each instance gets a fresh id: the fixed prefix followed by a random UUID with its four
        // hyphens removed, leaving 32 hex characters.
        cacheId = "datasetcache.algox-" + UUID.randomUUID().toString().replace("-", "");
    }
  
    public RowMeta getRowMeta() {
        return rowMeta;
    }
    
    public String getId() {
        return cacheId;
    }
    
    public CacheHint getCacheHint() {
        return hint;
    }
}
