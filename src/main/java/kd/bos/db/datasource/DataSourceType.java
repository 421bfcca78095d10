/*
 * Names the pool kinds; from maps a trimmed, case-insensitive name to a constant and returns
 * hikari for anything unrecognized.
 */
package kd.bos.db.datasource;

enum DataSourceType {
	dbcp, druid, hikari;
	
	public static DataSourceType from(String s) {
		s = s.trim().toLowerCase();
		if (s.equals(dbcp.name())) {
			return dbcp;
		} else if (s.equals(druid.name())) {
			return druid;
		} else {
			return hikari;
		}
	}
}
