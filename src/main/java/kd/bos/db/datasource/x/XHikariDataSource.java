/*
 * Adapts a HikariDataSource to the XDataSource contract. Credential and URL access go straight to
 * the Hikari pool, and the pool's MXBean readings are turned into an XPoolStatus.
 */
package kd.bos.db.datasource.x;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

class XHikariDataSource extends XDataSource {

    /**
     * A typed reference to the same pool given to the superclass, kept for Hikari-only calls.
     */
    private HikariDataSource ds;

    XHikariDataSource(HikariDataSource ds) {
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
        // Goes through this class's setters, so both values are cleared on the Hikari pool itself.
        this.setUsername(null);
        this.setPassword(null);
    }

    @Override
    public String getUrl() {
        return ds.getJdbcUrl();
    }

    @Override
    public void setUrl(String url) {
        ds.setJdbcUrl(url);
    }

    @Override
    public void close() throws Exception {
        this.ds.close();
    }

    @Override
    public XPoolStatus getPoolStatus() {
        try {
            // The status is labelled with the pool's toString. Only four live figures are read,
            // and maxTotal holds the current total connection count rather than the configured
            // maximum.
            XPoolStatus s = new XPoolStatus(ds.toString());
            HikariPoolMXBean hb = ds.getHikariPoolMXBean();
            s.setActive(hb.getActiveConnections());
            s.setIdle(hb.getIdleConnections());
            s.setMaxTotal(hb.getTotalConnections());
            // -1 marks each figure this adapter cannot supply.
            s.setMaxIdle(-1);
            s.setWaitCount(hb.getThreadsAwaitingConnection());
            s.setCreatedCount(-1L);
            s.setDestroyedCount(-1L);
            s.setReturnedCount(-1L);
            s.setBorrowedCount(-1L);
            return s;
        } catch (Exception e) {
            // Any exception, including one from the MXBean calls, yields a status that carries
            // only the message, with every count left at zero.
            return new XPoolStatus("getPoolStatus error: " + e.getMessage());
        }
    }
}
