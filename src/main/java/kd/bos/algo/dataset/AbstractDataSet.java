/*
 * Base for the nodes of a dataset graph, where each node reads rows from its inputs and may feed
 * other datasets as outputs. A constructor links the new dataset as an output of each input and
 * registers it with the environment. Rows are read once through iterator() or innerIterator();
 * when several outputs consume the same dataset, its rows are first written to a store that each
 * of them reads. Closing is deferred while outputs remain attached. A real close releases the
 * store, detaches and closes the inputs, and notifies listeners. Each transformation method checks
 * the state and returns a new dataset with this one as its input.
 */
package kd.bos.algo.dataset;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.addfield.AddFieldDataSet;
import kd.bos.algo.dataset.addfield.AddNullFieldDataSet;
import kd.bos.algo.dataset.addfield.BalanceDataSet;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.dataset.cache.CachedDataSetImpl;
import kd.bos.algo.dataset.cache.DataSetCacheMeta;
import kd.bos.algo.dataset.cache.DataSetCacheSpi;
import kd.bos.algo.dataset.cache.DataSetCacheSpiFactory;
import kd.bos.algo.dataset.filter.FilterDataSet;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.dataset.hashjoin.HashJoinDataSetBuilder;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.order.OrderDataSet;
import kd.bos.algo.dataset.range.RangeDataSet;
import kd.bos.algo.dataset.range.TopDataSet;
import kd.bos.algo.dataset.resolve.CheckAllClosedResolver;
import kd.bos.algo.dataset.resolve.Resolver;
import kd.bos.algo.dataset.select.RemoveFieldsDataSet;
import kd.bos.algo.dataset.select.SelectBuilder;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;
import kd.bos.algo.dataset.union.UnionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.algo.metrics.AlgoMetrics;
import kd.bos.algo.util.resource.ResourceHolder;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the row layout (createTargetRowMeta), the row source (createIterator) and
 * their own cleanup (realClose); this class handles graph links, single-pass iteration and
 * closing.
 */
public abstract class AbstractDataSet extends ResourceHolder implements DataSet {

    /**
     * Created with getClass(), so log lines carry the concrete subclass name.
     */
    private Logger logger = Logger.getLogger(getClass());
    private String id;
    protected String name;
    protected Environment environment;
    /**
     * Set only by a close0 that runs to the end; checkClosed then rejects further use.
     */
    protected boolean closed = false;
    /**
     * Set by autoClose after the iterator runs out, so checkClosed can name that cause; close0
     * clears it.
     */
    protected boolean autoClosed = false;
    protected RowMeta rowMeta;
    /**
     * Notified in close0, beforeClosed first and then afterClosed, in the order they were added.
     */
    protected ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * The single iterator handed out by iterator(); the DataSet-level hasNext and next also use
     * it.
     */
    private InnerRowIterator currentIterator = null;
    /**
     * Upstream datasets this one reads from; they are closed when this dataset really closes.
     */
    private List<AbstractDataSet> inputs = new ArrayList<>();
    /**
     * Downstream datasets that consume this one; while any are present, a plain close() does
     * nothing and iterator() throws.
     */
    private List<AbstractDataSet> outputs = new ArrayList<>();

    /**
     * auto close dataset when iteration finished.
     */
    private boolean autoCloseDataSet = true;

    /**
     * When set, innerIterator reads rows from it instead of calling createIterator; close0 closes
     * it.
     */
    protected Store store;

    /**
     * A source dataset with no inputs; the store is assigned after the delegated constructor has
     * already registered the dataset.
     */
    protected AbstractDataSet(String name, Environment env, Store store) {
        this(name, env, (List<AbstractDataSet>) null);
        this.store = store;
    }

    protected AbstractDataSet(String name, AbstractDataSet child) {
        this(name, child.getEnvironment(), child);
    }

    protected AbstractDataSet(String name, Environment environment, AbstractDataSet child) {
        // Wraps the single child in a one-element list, so it is linked the same way as the list
        // form.
        this(name, environment, Lists.newArrayList(new AbstractDataSet[]{child}));
    }

    protected AbstractDataSet(String name, Environment environment, List<AbstractDataSet> inputs) {
        // Runs before any linking or registration, so a failure leaves the inputs' output lists
        // and the environment unchanged.
        checkThreadContext();

        this.name = name;
        this.environment = environment;

        if (inputs != null) {
            for (AbstractDataSet node : inputs) {
                // Linking as an output makes plain close() of the input a no-op until this dataset
                // detaches.
                node.addOutput(this);
                this.inputs.add(node);
            }
        }

        // Registration pairs with unregisterDataSet and the counter decrement in close0; both
        // happen only on a real close.
        this.environment.registerDataSet(this);
        AlgoMetrics.dataSetCounter.inc();
    }

    /**
     * The check is skipped only when the property is set to a value other than "true". When the
     * property is absent, it is enforced.
     */
    private void checkThreadContext() {
        String str = System.getProperty("bos.checkThreadContext");
        if (str != null && !"true".equals(str)) {
            return;
        }

        if (ManagedThreadFeature.isManaged()) {
            return;
        }

        throw new AlgoException("Algo dataset must run in managed thread to avoid memory leak, please use ThreadPools.");
    }

    public List<AbstractDataSet> getOutputs() {
        // Returns an immutable snapshot, so callers cannot change the graph links through it.
        return ImmutableList.copyOf(outputs);
    }

    public List<AbstractDataSet> getInputs() {
        return ImmutableList.copyOf(inputs);
    }

    public AbstractDataSet getOutput(int index) {
        return outputs.get(index);
    }

    public AbstractDataSet getInput(int index) {
        return inputs.get(index);
    }

    public void addOutput(AbstractDataSet dataSet) {
        this.outputs.add(dataSet);
    }

    public void removeOutput(AbstractDataSet dataSet) {
        this.outputs.remove(dataSet);
    }

    public void removeInput(AbstractDataSet dataSet) {
        this.inputs.remove(dataSet);
    }

    public void clearInputs() {
        this.inputs.clear();
    }

    /**
     * Removes this output before the optional close, so the input's close is not skipped for
     * having a consumer.
     */
    public void detachInputs(boolean close) {
        for (int i = 0; i < inputs.size(); i++) {
            inputs.get(i).removeOutput(this);
            if (close) {
                inputs.get(i).close();
            }
        }
        this.inputs.clear();
    }

    public int getOutputCount() {
        return outputs.size();
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public final RowMeta getRowMeta() {
        // Built on first use and then cached; if createTargetRowMeta returns null, it is called
        // again on each call.
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    protected abstract RowMeta createTargetRowMeta();

    @Override
    public final InnerRowIterator iterator() {
        // Returns the same iterator until it has been advanced; after that, any further call
        // throws.
        if (currentIterator != null) {
            if (currentIterator.hasItered()) {
                throw AlgoException.create("DataSet has bean iterated, can't iterated twice, detail: %s", toString());
            }
            return currentIterator;
        }

        // a dataset consumed by another dataset can't be iterated directly
        if (getOutputCount() > 0) {
            throw AlgoException.create("Can't not iterator dataset: %s, which has been used in another dataset: %s.",
                    toString(), outputs.get(0).toString());
        }

        // With no outputs and no store, innerIterator already returns an auto-closing iterator,
        // and this wraps it again; the second close attempt returns early in close0. The store
        // path, as after copy(), gets its auto-close only from this wrap.
        currentIterator = this.innerIterator();
        if (autoCloseDataSet)
            currentIterator = new AutoCloseIterator(currentIterator);
        return currentIterator;
    }

    /**
     * Support multiple iterators for one dataset.
     *
     * @return -
     */
    public final InnerRowIterator innerIterator() {
        if (currentIterator != null) {
            if (currentIterator.hasItered()) {
                throw AlgoException.create("DataSet has bean iterated, can't iterate twice, detail: %s", toString());
            }
            return currentIterator;
        }

        // several outputs share the rows through a store
        if (getOutputCount() > 1) {
            ensureStore();
        }

        // Rows come from the store rather than the source; ensureStore fills it for shared
        // datasets, and copy() also does.
        if (store != null) {
            return InnerRowIterator.wrapper(store.getRowIterator());
        }

        // Reached only without a store, so only the first branch runs.
        if (store == null) {
            // Only a dataset that feeds no other closes itself at the end, as after count().
            InnerRowIterator iter = createIterator();
            return autoCloseDataSet && getOutputCount() == 0 ? new AutoCloseIterator(iter) : iter;
        } else {
            return createIterator();
        }
    }

    public void ensureStore() {
        // Drains createIterator completely into a new sequence store; later calls do nothing
        // because store is no longer null.
        if (store == null) {
            InnerRowIterator iter = createIterator();
            createStore(iter);
        }
    }

    private void createStore(InnerRowIterator iter) {
        store = StoreFactory.createSequenceStore(getRowMeta());
        store.write(iter);
    }

    /**
     * Lets the DataSet-level hasNext and next drive the single iterator returned by iterator().
     */
    private InnerRowIterator getCurrentIterator() {
        // Creating the iterator through iterator() means these calls throw if this dataset already
        // feeds another.
        if (currentIterator == null)
            currentIterator = this.iterator();
        return currentIterator;
    }

    @Override
    public boolean hasNext() {
        return getCurrentIterator().hasNext();
    }

    @Override
    public boolean isEmpty() {
        // On an empty dataset, this hasNext already reaches the end, so the dataset auto-closes.
        return !this.hasNext();
    }

    @Override
    public Row next() {
        return getCurrentIterator().next();
    }

    protected abstract InnerRowIterator createIterator();

    @Override
    public JoinDataSet join(DataSet rightDataSet) {
        return join(rightDataSet, JoinType.INNER);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        checkClosed();
        // The environment builds the table from this dataset; the closed check comes first so a
        // closed dataset is rejected up front.
        return environment.toHashTable(this, keyField);
    }

    private void closeInputs() {
        for (AbstractDataSet child : inputs) {
            child.removeOutput(this);
            child.close();
        }
    }

    @Override
    public void close() {
        try {
            this.close0(false);
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    /**
     * Do force close even if getOutputCount() > 0.
     */
    public void forceClose() {
        try {
            this.close0(true);
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    /**
     * Does nothing when the dataset is already closed. Without force, it also does nothing while
     * any consumer is still attached; the last consumer's close brings it here.
     */
    private void close0(boolean force) {
        if (closed) {
            return;
        }

        // Outputs remove themselves from this list as they close, which is what eventually lets
        // this check pass.
        int parentSize = getOutputCount();
        if (!force && parentSize > 0) {
            return;
        }

        // An exception from beforeClosed propagates to close or forceClose, which logs it, so
        // closed stays false.
        for (Listener l : listeners) {
            l.beforeClosed();
        }

        try {
            this.environment.unregisterDataSet(this);
            AlgoMetrics.dataSetCounter.dec();

            // Set closed only after realClose succeeds. If realClose throws, the dataset can be
            // closed again, but afterClosed still runs in the finally block.
            realClose();
            closed = true;
            autoClosed = false;

            // A store failure is only logged, so the inputs and resources below are still
            // released.
            if (store != null) {
                try {
                    store.close();
                } catch (Throwable t) {
                    logger.error(t);
                }
            }

            // Each input drops this output before being closed. That lets an input whose only
            // consumer was this dataset pass the output-count check in close0.
            closeInputs();
            clearInputs();
            // Releases whatever resources were registered through ResourceHolder.
            closeAllResources();

        } finally {
            for (Listener l : listeners) {
                try {
                    l.afterClosed();
                } catch (Throwable t) {
                    logger.error(t);
                }
            }
        }
    }

    @Override
    public DataSet select(String... exprs) {
        checkClosed();
        // Each transformation below builds a new dataset with this as its input, which registers
        // this as an output; afterwards this cannot be iterated directly, and its own close waits
        // for the new dataset.
        return SelectBuilder.build(this, exprs);
    }

    @Override
    public DataSet select(String expr) {
        checkClosed();
        return SelectBuilder.build(this, expr);
    }

    @Override
    public DataSet addBalanceField(String expr, String alias) {
        checkClosed();
        return new BalanceDataSet(this, expr, alias);
    }

    @Override
    public DataSet addField(String expr, String alias) {
        checkClosed();
        return new AddFieldDataSet(this, expr, alias);
    }

    @Override
    public DataSet addNullField(String alias) {
        checkClosed();
        return new AddNullFieldDataSet(this, alias);
    }

    @Override
    public DataSet addNullField(String... aliases) {
        checkClosed();
        return new AddNullFieldDataSet(this, aliases);
    }

    @Override
    public DataSet removeFields(String... fieldNames) {
        checkClosed();
        return new RemoveFieldsDataSet(this, fieldNames);
    }

    @Override
    public DataSet filter(String expr) {
        // A null params map is passed to FilterDataSet.
        return this.filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        checkClosed();
        return new FilterDataSet(this, expr, params);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields) {
        checkClosed();
        // This overload passes includeNoExist as false; the next overload takes it from the
        // caller.
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, false);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable hashTable, String leftJoinKeyField, String[] hashTableSelectFields,
            boolean includeNoExist) {
        checkClosed();
        return new HashJoinDataSetBuilder(this, hashTable, leftJoinKeyField, hashTableSelectFields, includeNoExist);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields, boolean[] orderByDescs) {
        checkClosed();
        return new GroupbyDataSetBuilder(this, groupFields, orderByDescs);
    }

    @Override
    public DataSet orderBy(String[] exprs) {
        checkClosed();
        return new OrderDataSet(this, exprs);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type) {
        return join(rightDataSet, type, null);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinHint hint) {
        return join(rightDataSet, JoinType.INNER, hint);
    }

    @Override
    public JoinDataSet join(DataSet rightDataSet, JoinType type, JoinHint hint) {
        // Unlike most methods here, there is no closed check; the right side is cast to
        // AbstractDataSet, so any other DataSet implementation causes a ClassCastException.
        return new JoinDataSetBuilder(this, (AbstractDataSet) rightDataSet, type, hint);
    }

    @Override
    public DataSet union(DataSet dataSet) {
        checkClosed();
        // The argument is cast in the same way as in join, so it must also extend this class.
        return new UnionDataSet(this, (AbstractDataSet) dataSet);
    }

    @Override
    public DataSet top(int length) {
        checkClosed();
        // Only a negative length is rejected here. A zero length is allowed, and start is not
        // checked.
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new TopDataSet(this, length);
    }

    @Override
    public DataSet range(int start, int length) {
        checkClosed();
        // Same length rule as top; start is passed through unchecked.
        if (length < 0) {
            throw new AlgoException("Illegal length %d", length);
        }
        return new RangeDataSet(this, start, length);
    }

    /**
     * Forces all rows into a store. The copy reads from a copied store, and this dataset keeps its
     * own store for later iteration.
     */
    @Override
    public final DataSet copy() {
        ensureStore();
        Store copyStore = this.store.copy();
        return new CopiedDataSet(environment, getRowMeta(), copyStore);
    }

    public abstract void realClose();

    public boolean isClosed() {
        return closed;
    }

    public void checkClosed() {
        if (autoClosed) {
            throw new AlgoException("%s has been auto closed because iterator cursor over.", toString());
        }
        if (closed) {
            throw new AlgoException("%s has been closed.", toString());
        }
    }

    @Override
    public int count(String field, boolean distinct) {
        checkClosed();
        // Uses innerIterator, so with no outputs and no store this dataset is auto-closed once
        // counting finishes. Example: field values 1, null, 1, 2 give 3 without distinct and 2
        // with distinct.
        Iterator<Row> iter = this.innerIterator();
        // Null values are skipped in both modes. Distinct counting relies on the values' equals
        // and hashCode.
        if (distinct) {
            HashSet<Object> unique = new HashSet<>();
            Row row;
            while (iter.hasNext()) {
                row = iter.next();
                Object o = row.get(field);
                if (o == null)
                    continue;
                unique.add(o);
            }
            return unique.size();
        } else {
            int count = 0;
            Row row;
            while (iter.hasNext()) {
                row = iter.next();
                Object o = row.get(field);
                if (o == null)
                    continue;
                count++;
            }
            return count;
        }
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        checkClosed();
        // Every row is written through the cache SPI, and then this dataset is closed. The
        // returned object is built from the saved metadata, and the span records the tag and the
        // saved row count.
        try (TraceSpan span = Tracer.create("DataSet", "cache")) {
            DataSetCacheSpi spi = DataSetCacheSpiFactory.getSpi();
            DataSetCacheMeta meta = spi.save(getRowMeta(), this.innerIterator(), hint);
            span.addTag("type", AbstractDataSet.this.getSpanTag(), true);
            span.addTag("size", String.valueOf(meta.getRowCount()), true);
            this.close();
            return new CachedDataSetImpl(meta);
        }
    }

    @Override
    public CachedDataSet.Builder cacheBuilder(CacheHint hint) {
        // Only the row meta and hint are captured; no rows are read, and the closed state is not
        // checked.
        return new CachedDataSetBuilder(getRowMeta(), hint, getSpanTag());
    }

    @Override
    public void print(boolean copy) {

        // With copy false, printing consumes this dataset through iterator(), and auto-close
        // applies.
        DataSet ds = copy ? copy() : this;

        RowMeta rowMeta = getRowMeta();
        // A header of field aliases comes first, then one tab-separated line per row; null values
        // print as "null" through string concatenation.
        int cols = rowMeta.getFieldCount();

        for (int i = 0; i < cols; i++) {
            System.out.print(rowMeta.getFieldAlias(i) + "\t");
        }
        System.out.println();

        Iterator<Row> iter = ds.iterator();
        Row row;
        Object obj;

        while (iter.hasNext()) {
            row = iter.next();
            for (int i = 0; i < cols; i++) {
                obj = row.get(i);
                System.out.print("" + obj + "\t");
            }
            System.out.println();
        }
    }

    @Override
    public void addListener(Listener listener) {
        // Duplicates are not filtered, so a listener added twice is called twice on close.
        listeners.add(listener);
    }

    public AbstractDataSet resolve(Resolver... resolvers) {
        // Each resolver receives the result of the previous one; with no resolvers this dataset is
        // returned.
        AbstractDataSet expr = this;
        for (Resolver resolver : resolvers) {
            expr = resolver.resolve(expr);
        }
        return expr;
    }

    public void checkAllClosed() {
        // Runs the closed-state resolver over the graph that starts at this dataset; its result is
        // not used.
        resolve(new CheckAllClosedResolver());
    }

    /**
     * Inner class, so autoClose acts on the enclosing dataset when the wrapped rows run out.
     */
    class AutoCloseIterator extends InnerRowIterator {
        private boolean eof = false;
        private final Iterator<Row> iter;

        public AutoCloseIterator(Iterator<Row> iter) {
            this.iter = iter;
        }

        @Override
        public boolean _hasNext() {
            if (eof) {
                return false;
            }
            // The dataset closes as soon as the underlying iterator reports no more rows. eof
            // stops a later hasNext from closing it twice.
            boolean b = iter.hasNext();
            if (!b) {
                autoClose();
                eof = true;
            }
            return b;
        }

        @Override
        public Row _next() {
            // Once the end has been reached, the source is closed, so next fails here instead of
            // reaching into it.
            if (eof) {
                throw new AlgoException("dataset eof");
            }
            return iter.next();
        }
    }

    /**
     * The flag is set after close because close0 clears it. checkClosed then reports auto-close
     * rather than a plain close.
     */
    protected void autoClose() {
        this.close();
        autoClosed = true;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getSpanTag() {
        // Defaults to the name; cache and cacheBuilder use it as the trace and builder tag.
        return name;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        // The identity hash fallback is not guaranteed to be unique across datasets.
        return (id != null) ? id : String.valueOf(System.identityHashCode(this));
    }

    @Override
    public String toString() {
        // Calls getRowMeta, so printing a dataset whose meta has not been built yet triggers
        // createTargetRowMeta; the closed-state error messages rely on this text.
        return String.format("DataSet '%s',%s", getName(), getRowMeta() == null ? "" : getRowMeta().toString());
    }
}
