/*
 * Measures one round trip to a database by opening a connection through KDDriverUtil with only a
 * user property, running a single constant query, reading the first column and then closing
 * everything. getName turns the JDBC url into a short label for result tables.
 */
package kd.bos.monitor.testspeed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import kd.bos.ksql.shell.KDDriverUtil;

public class KDConnectionSpeedTest implements SpeedTest {
	String url;
	String user;

	public KDConnectionSpeedTest(String url, String user) {
		this.url = url;
		this.user = user;
	}

	@Override
	public void doTest() throws Exception {
		Properties p = new Properties();
		p.setProperty("user", this.user);
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			// The url must be one KDDriverUtil accepts, and the user comes from the constructor;
			// no password property is set here.
			con = KDDriverUtil.connect(this.url, p);
			st = con.prepareStatement("select 'helloConnection' from dual");
			rs = st.executeQuery();
			if (rs.next()) {
				rs.getString(1);
			}
		} finally {
			if (con != null) {
				con.close();
			}
			if (st != null) {
				st.close();
			}
			if (rs != null) {
				rs.close();
			}
		}
	}

	public String getName() {
		// Keeps the part after ":jdbc:" and drops any query string, so "x:jdbc:mysql:...?opts"
		// becomes "mysql:...".
		String name = this.url.substring(this.url.indexOf(":jdbc:") + 6);
		// Oracle labels get "$user" appended, so two users on one Oracle url still show as
		// separate rows.
		if (name.startsWith("oracle")) {
			return name.split("\\?")[0] + "$" + this.user;
		}
		return name.split("\\?")[0];
	}

	public String getDes() {
		return "Connection (select 1 from dual)";
	}
}
