/*
 * Gives XDataSource access to a Druid pool's credentials, URL, shutdown and counters, passing each
 * call straight to the pool it was built with.
 */
package kd.bos.db.datasource.x;

/**
 * Adapts a Druid pool.
 */
class DruidDataSource extends XDataSource {

    /**
     * The same object the base class holds as a plain DataSource, kept here with its Druid type
     * for the pool-specific getters.
     */
    private com.alibaba.druid.pool.DruidDataSource ds;

    DruidDataSource(com.alibaba.druid.pool.DruidDataSource ds) {
        super(ds);
        this.ds = ds;
    }

    @Override
    public String getUsername() {
        return ds.getUsername();
    }

    @Override
    public void setUsername(String username) {
        ds.setUsername(username);
    }

    @Override
    public String getPassword() {
        return ds.getPassword();
    }

    @Override
    public void setPassword(String password) {
        ds.setPassword(password);
    }

    @Override
    public void clearUsernameAndPassword() {
        this.setUsername(null);
        this.setPassword(null);
    }

    @Override
    public String getUrl() {
        return ds.getUrl();
    }

    @Override
    public void setUrl(String url) {
        ds.setUrl(url);
    }

    @Override
    public void close() throws Exception {
        this.ds.close();
    }

    @Override
    public XPoolStatus getPoolStatus() {
        try {
            // The status is named after the pool's configured name.
            XPoolStatus s = new XPoolStatus(ds.getName());
            s.setActive(ds.getActiveCount());
            // Idle is taken as the number of connections currently sitting in the pool.
            s.setIdle(ds.getPoolingCount());
            s.setMaxTotal(ds.getMaxActive());
            s.setMaxIdle(ds.getMaxIdle());
            s.setWaitCount(ds.getWaitThreadCount());
            s.setCreatedCount(ds.getCreateCount());
            s.setDestroyedCount(ds.getDestroyCount());
            // Returned and borrowed map to Druid's close and connect counts, and the wait count to
            // threads now waiting for a connection.
            s.setReturnedCount(ds.getCloseCount());
            s.setBorrowedCount(ds.getConnectCount());
            return s;
        } catch (Exception e) {
            // Any failure while reading the counters gives a status carrying the error text
            // instead of an exception.
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
