/*
 * Gives XDataSource access to a DBCP pool's credentials, URL, shutdown and counters, passing each
 * call straight to the pool it was built with.
 */
package kd.bos.db.datasource.x;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Adapts a DBCP BasicDataSource.
 */
class DBCPDataSource extends XDataSource {

    /**
     * The same object the base class holds as a plain DataSource, kept here with its DBCP type for
     * the pool-specific getters.
     */
    private BasicDataSource ds;

    DBCPDataSource(BasicDataSource ds) {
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
        // Goes through the overridable setters, so both values are set to null on the pool.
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
            // The status is named after the pool's JMX name.
            XPoolStatus s = new XPoolStatus(ds.getJmxName());
            s.setActive(ds.getNumActive());
            s.setIdle(ds.getNumIdle());
            s.setMaxTotal(ds.getMaxTotal());
            s.setMaxIdle(ds.getMaxIdle());
            // -1 marks the counts this adapter does not read from the DBCP pool.
            s.setWaitCount(-1);
            s.setCreatedCount(-1L);
            s.setDestroyedCount(-1L);
            s.setReturnedCount(-1L);
            s.setBorrowedCount(-1L);
            return s;
        } catch (Exception e) {
            // Any failure while reading the counters gives a status carrying the error text
            // instead of an exception, so callers asking for status never see one.
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
