// Loads the shipped tables of the management centre of a cluster settings file (conf/cluster.properties): the
// management centre tables (kd/bos/dc/mc/t_mc_datacenter.sql) into the database of common/mcdburl_ksql, then the
// login tables (kd/bos/login/t_sec_user.sql) and the string translations
// (kd/bos/dataentity/resource/T_INT_PromptWordTran_L.sql) into the database of each data centre those rows list,
// and a PostgreSQL data centre's one-row DUAL (kd/bos/ksql/dual.postgresql.sql).
// Settings without common/mcdburl_ksql load nothing.
// usage: java -cp <classpath> bin/DbLoad.java <settings file>
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;

public class DbLoad {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		String driver = settings.getProperty("common/mcdbdriver_ksql");
		String url = settings.getProperty("common/mcdburl_ksql");
		if (url == null) {
			System.out.println("loaded no tables: no common/mcdburl_ksql");
			return;
		}
		// as the node reads them (LoginMCServiceDbImpl)
		System.setProperty("mcdbdriver_ksql", driver);
		System.setProperty("mcdburl_ksql", url);
		run(MCDBUtil.getConnection(driver, url), "/kd/bos/dc/mc/t_mc_datacenter.sql");
		int count = 0;
		for (Account account : AccountUtils.getAllAccountsOfCurrentEnv()) {
			for (String script : new String[] { "/kd/bos/login/t_sec_user.sql", "/kd/bos/dataentity/resource/T_INT_PromptWordTran_L.sql" }) {
				run(MCDBUtil.getConnection(AccountUtils.getTenantDBInfo(account)), script);
			}
			// dbtype 1: PostgreSQL
			if ("1".equals(account.getDefaultDBInstance().getDbtype())) {
				run(MCDBUtil.getConnection(AccountUtils.getTenantDBInfo(account)), "/kd/bos/ksql/dual.postgresql.sql");
			}
			count++;
		}
		System.out.println("loaded the management centre tables and the tables of " + count + " data centres");
	}

	// the statements of a class path resource, split at ";" (comment lines left out)
	private static void run(Connection con, String resource) throws Exception {
		String script;
		try (Scanner sc = new Scanner(DbLoad.class.getResourceAsStream(resource), StandardCharsets.UTF_8.name())) {
			script = sc.useDelimiter("\\A").next();
		}
		try (Connection c = con; Statement stmt = c.createStatement()) {
			for (String sql : script.replaceAll("(?m)^--.*$", "").split(";")) {
				if (!sql.trim().isEmpty()) {
					stmt.execute(sql);
				}
			}
		}
	}
}
