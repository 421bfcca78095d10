-- Management centre tables read by LoginMCServiceDbImpl (mc.type unset; mcdbdriver_ksql/mcdburl_ksql point at the
-- database holding them). One t_mc_datacenter row per database instance of a data center (account): fid is the
-- account id, froutekey the route ('' = main), freadonly '1' marks a read-only copy weighted by floadfactor,
-- fdbtype 0 Oracle, 1 PostgreSQL, 2 MySQL/MariaDB, 3 DM, fdbpassword plain or Encrypters-encoded. t_mc_tenants holds
-- the tenant's LTPA parameters, found by ftenantid (the tenant number): fsecret Base64, fexpiration seconds.
CREATE TABLE IF NOT EXISTS t_mc_tenants (
  fid VARCHAR(36) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(50) NOT NULL,
  fname VARCHAR(100),
  ftenantid VARCHAR(50),
  fexpiration VARCHAR(20),
  fsecret VARCHAR(100),
  fislmbcsencode VARCHAR(1)
);
CREATE TABLE IF NOT EXISTS t_mc_datacenter (
  fid VARCHAR(36) NOT NULL,
  ftenantid VARCHAR(36) NOT NULL,
  fnumber VARCHAR(50) NOT NULL,
  fdefault VARCHAR(1) DEFAULT '0',
  froutekey VARCHAR(50) DEFAULT '',
  freadonly VARCHAR(1) DEFAULT '0',
  floadfactor INT DEFAULT 0,
  fdbtype VARCHAR(1) NOT NULL,
  fdbip VARCHAR(100) NOT NULL,
  fdbport VARCHAR(10) NOT NULL,
  fdbinstance VARCHAR(100) NOT NULL,
  fdbuser VARCHAR(100) NOT NULL,
  fdbpassword VARCHAR(200) DEFAULT ''
);
DELETE FROM t_mc_datacenter WHERE ftenantid = 'dbtest';
DELETE FROM t_mc_tenants WHERE fid = 'dbtest';
INSERT INTO t_mc_tenants (fid, fnumber, fname, ftenantid, fexpiration, fsecret, fislmbcsencode) VALUES ('dbtest', 'dbtest', 'DB test', 'dbtest', '3600', 'ZGJ0ZXN0LWx0cGEtc2VjcmV0', '0');
-- data center 1001 on MariaDB: the read-write database and two read-only copies (weights 2 and 1) on the same server
INSERT INTO t_mc_datacenter (fid, ftenantid, fnumber, fdefault, froutekey, freadonly, floadfactor, fdbtype, fdbip, fdbport, fdbinstance, fdbuser, fdbpassword) VALUES ('1001', 'dbtest', 'mariadb', '1', '', '0', 0, '2', '127.0.0.1', '3306', 'test', 'root', '');
INSERT INTO t_mc_datacenter (fid, ftenantid, fnumber, fdefault, froutekey, freadonly, floadfactor, fdbtype, fdbip, fdbport, fdbinstance, fdbuser, fdbpassword) VALUES ('1001', 'dbtest', 'mariadb', '1', '', '1', 2, '2', '127.0.0.1', '3306', 'test', 'root', '');
INSERT INTO t_mc_datacenter (fid, ftenantid, fnumber, fdefault, froutekey, freadonly, floadfactor, fdbtype, fdbip, fdbport, fdbinstance, fdbuser, fdbpassword) VALUES ('1001', 'dbtest', 'mariadb', '1', '', '1', 1, '2', '127.0.0.1', '3306', 'test', 'root', '');
-- data center 1002 on PostgreSQL
INSERT INTO t_mc_datacenter (fid, ftenantid, fnumber, fdefault, froutekey, freadonly, floadfactor, fdbtype, fdbip, fdbport, fdbinstance, fdbuser, fdbpassword) VALUES ('1002', 'dbtest', 'postgresql', '0', '', '0', 0, '1', '127.0.0.1', '5432', 'test', 'postgres', '');
