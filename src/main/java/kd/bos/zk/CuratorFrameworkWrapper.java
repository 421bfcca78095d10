/*
 * Hands out a shared CuratorFramework to callers while keeping its lifecycle out of their hands.
 * Every interface method forwards to the single wrapped instance with the same arguments and
 * returns its result unchanged; the only exception is close, which refuses by throwing. Whoever
 * built the wrapped client stays responsible for closing it, since it cannot be closed through
 * this wrapper.
 */
package kd.bos.zk;

import java.util.concurrent.TimeUnit;

import org.apache.curator.CuratorZookeeperClient;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.WatcherRemoveCuratorFramework;
import org.apache.curator.framework.api.CreateBuilder;
import org.apache.curator.framework.api.CuratorListener;
import org.apache.curator.framework.api.DeleteBuilder;
import org.apache.curator.framework.api.ExistsBuilder;
import org.apache.curator.framework.api.GetACLBuilder;
import org.apache.curator.framework.api.GetChildrenBuilder;
import org.apache.curator.framework.api.GetConfigBuilder;
import org.apache.curator.framework.api.GetDataBuilder;
import org.apache.curator.framework.api.ReconfigBuilder;
import org.apache.curator.framework.api.RemoveWatchesBuilder;
import org.apache.curator.framework.api.SetACLBuilder;
import org.apache.curator.framework.api.SetDataBuilder;
import org.apache.curator.framework.api.SyncBuilder;
import org.apache.curator.framework.api.UnhandledErrorListener;
import org.apache.curator.framework.api.transaction.CuratorMultiTransaction;
import org.apache.curator.framework.api.transaction.CuratorTransaction;
import org.apache.curator.framework.api.transaction.TransactionOp;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.listen.Listenable;
import org.apache.curator.framework.schema.SchemaSet;
import org.apache.curator.framework.state.ConnectionStateErrorPolicy;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.utils.EnsurePath;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.server.quorum.flexible.QuorumVerifier;

/**
 * 以delegate方式包装CuratorFramework, 所有方法都转交给被包装的实例, 但不允许调用方关闭它.
 */
public class CuratorFrameworkWrapper implements CuratorFramework {

    /**
     * The one delegate for every call; it is final, so a wrapper never switches clients. Nothing
     * checks it for null, so a null here only shows up as a NullPointerException on the first
     * forwarded call, close included.
     */
    private final CuratorFramework cf;

    /**
     * Takes the client as given without copying or starting it, so several wrappers, or other
     * code, may share the same underlying instance and see its state changes.
     */
    public CuratorFrameworkWrapper(CuratorFramework cf) {
        this.cf = cf;
    }

    /**
     * Both blocking variants wait on the wrapped client's connection, so an InterruptedException
     * comes straight from it rather than from this class.
     */
    @Override
    public void blockUntilConnected() throws InterruptedException {
        cf.blockUntilConnected();
    }

    @Override
    public boolean blockUntilConnected(int maxWaitTime, TimeUnit units) throws InterruptedException {
        return cf.blockUntilConnected(maxWaitTime, units);
    }

    /**
     * Builders come from the wrapped client, so any operation built and run through them acts on
     * its connection and namespace.
     */
    @Override
    public ExistsBuilder checkExists() {
        return cf.checkExists();
    }

    @Override
    public void clearWatcherReferences(Watcher watcher) {
        cf.clearWatcherReferences(watcher);
    }

    /**
     * CuratorFramework extends Closeable, so this still implements close even without the
     * annotation; because the exception is unchecked, a try-with-resources block around a wrapper
     * fails when it exits.
     */
    public void close() {

        // The message names the runtime class of the wrapped client, which helps tell which shared
        // client a caller tried to close.
        throw new IllegalStateException("Not allow to close the " + cf.getClass().getName() + "!");
    }

    @Override
    public CreateBuilder create() {
        return cf.create();
    }

    @Override
    public void createContainers(String s) throws Exception {
        cf.createContainers(s);
    }

    @Override
    public DeleteBuilder delete() {
        return cf.delete();
    }

    @Override
    public GetACLBuilder getACL() {
        return cf.getACL();
    }

    @Override
    public GetChildrenBuilder getChildren() {
        return cf.getChildren();
    }

    @Override
    public GetConfigBuilder getConfig() {
        return cf.getConfig();
    }

    @Override
    public ConnectionStateErrorPolicy getConnectionStateErrorPolicy() {
        return cf.getConnectionStateErrorPolicy();
    }

    @Override
    public Listenable<ConnectionStateListener> getConnectionStateListenable() {
        return cf.getConnectionStateListenable();
    }

    @Override
    public Listenable<CuratorListener> getCuratorListenable() {
        return cf.getCuratorListenable();
    }

    @Override
    public QuorumVerifier getCurrentConfig() {
        return cf.getCurrentConfig();
    }

    @Override
    public GetDataBuilder getData() {
        return cf.getData();
    }

    @Override
    public String getNamespace() {
        return cf.getNamespace();
    }

    @Override
    public SchemaSet getSchemaSet() {
        return cf.getSchemaSet();
    }

    @Override
    public CuratorFrameworkState getState() {
        return cf.getState();
    }

    @Override
    public Listenable<UnhandledErrorListener> getUnhandledErrorListenable() {
        return cf.getUnhandledErrorListenable();
    }

    @Override
    public CuratorZookeeperClient getZookeeperClient() {
        return cf.getZookeeperClient();
    }

    /**
     * Both transaction styles are obtained from the wrapped client, so their commits run on its
     * session.
     */
    @Override
    public CuratorTransaction inTransaction() {
        return cf.inTransaction();
    }

    @Override
    public boolean isStarted() {
        return cf.isStarted();
    }

    @Override
    public boolean isZk34CompatibilityMode() {
        return cf.isZk34CompatibilityMode();
    }

    @Override
    public EnsurePath newNamespaceAwareEnsurePath(String path) {
        return cf.newNamespaceAwareEnsurePath(path);
    }

    /**
     * The returned framework comes straight from the wrapped client and is not wrapped again, so
     * the close guard here does not apply to it.
     */
    @Override
    public WatcherRemoveCuratorFramework newWatcherRemoveCuratorFramework() {
        return cf.newWatcherRemoveCuratorFramework();
    }

    /**
     * Like usingNamespace and newWatcherRemoveCuratorFramework, this returns the wrapped client's
     * own view rather than a new wrapper.
     */
    @Override
    public CuratorFramework nonNamespaceView() {
        return cf.nonNamespaceView();
    }

    @Override
    public ReconfigBuilder reconfig() {
        return cf.reconfig();
    }

    @Override
    public SetACLBuilder setACL() {
        return cf.setACL();
    }

    @Override
    public SetDataBuilder setData() {
        return cf.setData();
    }

    /**
     * Start is not blocked, unlike close, so a caller can start the shared client through the
     * wrapper.
     */
    @Override
    public void start() {
        cf.start();
    }

    @Override
    public SyncBuilder sync() {
        return cf.sync();
    }

    /**
     * Forwards the path and context object as given to the wrapped client's sync.
     */
    @Override
    public void sync(String s, Object o) {
        cf.sync(s, o);
    }

    @Override
    public CuratorMultiTransaction transaction() {
        return cf.transaction();
    }

    @Override
    public TransactionOp transactionOp() {
        return cf.transactionOp();
    }

    /**
     * The namespaced framework comes directly from the wrapped client, outside this wrapper.
     */
    @Override
    public CuratorFramework usingNamespace(String s) {
        return cf.usingNamespace(s);
    }

    /**
     * Watch removal acts on watchers registered with the wrapped client, including ones set
     * through other references to it.
     */
    @Override
    public RemoveWatchesBuilder watches() {
        return cf.watches();
    }
}
