-- Users of a data center as the login reads them (run in the data center's database): t_sec_user with its
-- name rows (t_sec_user_l), login state (t_sec_user_u: fpassword is EncryptUtils.encryptPSW of the password,
-- lock and error counters, the password strategy 338333884850648064), position and default organisation;
-- t_perm_pswstrategy is filled by PswStrategyService.insertDefaultPSW. One user: phone 13800000000, password
-- Kd123456, Yunzhijia uid (fuid) 5000001 and open id (fopenid) yzjopenid1.
-- Runs on MariaDB and PostgreSQL data centres alike: the column types are those the login code binds (fuid by
-- setLong, t_sec_user's and t_open_3rdapps' fenable against the number 1, fislocked by setBoolean); the ids it binds as text reach PostgreSQL as
-- untyped parameters (AccountUtils).
CREATE TABLE IF NOT EXISTS t_sec_user (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(50) NOT NULL,
  fphone VARCHAR(50),
  femail VARCHAR(100),
  feid VARCHAR(50),
  fuid BIGINT,
  fopenid VARCHAR(50),
  fusertype VARCHAR(10),
  favatar VARCHAR(200),
  fenable INT DEFAULT 1
);
CREATE TABLE IF NOT EXISTS t_sec_user_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid VARCHAR(10) NOT NULL,
  ftruename VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS t_sec_user_u (
  fid BIGINT NOT NULL PRIMARY KEY,
  fusername VARCHAR(100),
  fpassword VARCHAR(200),
  fisactived VARCHAR(1) DEFAULT '1',
  fisregisted VARCHAR(1) DEFAULT '1',
  fpswstrategyid BIGINT,
  fpsweffectivedate TIMESTAMP NULL,
  fislocked BOOLEAN DEFAULT FALSE,
  flockedtime TIMESTAMP NULL,
  ferrcount INT DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_sec_userposition (
  fid BIGINT NOT NULL,
  fdptid BIGINT
);
CREATE TABLE IF NOT EXISTS t_bas_userdefaultorg (
  fuserid BIGINT NOT NULL,
  forgid BIGINT
);
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(50), fstatus VARCHAR(1), fenable VARCHAR(1), fdefault VARCHAR(1), fmasterid BIGINT,
  fcreatorid BIGINT, fmodifierid BIGINT, fdisablerid BIGINT, fcreatetime TIMESTAMP NULL, fmodifytime TIMESTAMP NULL, fdisabledate TIMESTAMP NULL,
  fvalidity INT, fforewarnday INT, frepeattimes INT, fisrequirechange VARCHAR(1), fisspecial VARCHAR(1),
  fminlength INT, fisnumber VARCHAR(1), fisletter VARCHAR(1), flockcount INT, flockterm INT, fvercodectrl INT
);
CREATE TABLE IF NOT EXISTS t_perm_pswstrategy_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid VARCHAR(10),
  fname VARCHAR(100),
  fdescription VARCHAR(200)
);
DELETE FROM t_sec_user WHERE fid = 1000001;
DELETE FROM t_sec_user_l WHERE fid = 1000001;
DELETE FROM t_sec_user_u WHERE fid = 1000001;
INSERT INTO t_sec_user (fid, fnumber, fphone, femail, fuid, fopenid, fusertype, fenable) VALUES (1000001, 'zhangsan', '13800000000', 'zhangsan@example.com', 5000001, 'yzjopenid1', '1', 1);
INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('1000001-zh_CN', 1000001, 'zh_CN', '张三');
INSERT INTO t_sec_user_u (fid, fusername, fpassword, fpswstrategyid, fpsweffectivedate) VALUES (1000001, 'zhangsan', 'EPIAWL9tqsixw7c3/bSy9tUr1z4rUG+D6cck8NlsJZ8=', 338333884850648064, CURRENT_TIMESTAMP);
-- third-party apps that may get an app token (fsyspwd is EncryptUtils.encryptPSW of the app secret):
-- app demoapp, secret demosecret
CREATE TABLE IF NOT EXISTS t_open_3rdapps (
  fid BIGINT NOT NULL PRIMARY KEY,
  fnumber VARCHAR(50) NOT NULL, fstatus VARCHAR(1), fenable INT DEFAULT 1, fcreatorid BIGINT, fmodifierid BIGINT,
  fcreatetime TIMESTAMP NULL, fmodifytime TIMESTAMP NULL, fmasterid BIGINT, fsyspwd VARCHAR(200), flastenabletime TIMESTAMP NULL,
  flaststoptime TIMESTAMP NULL, fpublickey VARCHAR(2000), fwhitelist VARCHAR(2000)
);
CREATE TABLE IF NOT EXISTS t_open_3rdapps_l (
  fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid VARCHAR(10),
  fname VARCHAR(100)
);
DELETE FROM t_open_3rdapps WHERE fid = 2000001;
DELETE FROM t_open_3rdapps_l WHERE fid = 2000001;
INSERT INTO t_open_3rdapps (fid, fnumber, fstatus, fenable, fsyspwd) VALUES (2000001, 'demoapp', 'C', 1, 'vPbQhGtFhMOO8K4TPWQ+r5LEzv6Ne99DA47IiiqW+eA=');
INSERT INTO t_open_3rdapps_l (fpkid, fid, flocaleid, fname) VALUES ('2000001-zh_CN', 2000001, 'zh_CN', 'Demo app');
-- PswStrategyService writes the table under the name T_SEC_User_U too (table names are case-sensitive on MariaDB;
-- the executable comment runs on MariaDB only, PostgreSQL folds the name to t_sec_user_u)
/*! CREATE OR REPLACE VIEW T_SEC_User_U AS SELECT * FROM t_sec_user_u */;
-- the tenant's WeChat Work app (WxqyhAuthtication looks its secret up by corp id and agent id)
CREATE TABLE IF NOT EXISTS t_bas_wxqyh (
  fcorpid VARCHAR(64) NOT NULL,
  fagentid VARCHAR(64) NOT NULL,
  fcorpsecret VARCHAR(128)
);
DELETE FROM t_bas_wxqyh WHERE fcorpid = 'wxcorp';
INSERT INTO t_bas_wxqyh (fcorpid, fagentid, fcorpsecret) VALUES ('wxcorp', '1000002', 'wxsecret');
-- WeChat official-account followers bound to users (WxgzhAuthtication; WxgzhLoginAfter keeps one row a user, found
-- by fid, which is the user's id)
CREATE TABLE IF NOT EXISTS t_bas_immapping (
  fid VARCHAR(36) GENERATED ALWAYS AS (fuserid) STORED,
  fimtypeid VARCHAR(10),
  fopenid VARCHAR(64),
  fuserid VARCHAR(36)
);
DELETE FROM t_bas_immapping WHERE fuserid = '1000001';
INSERT INTO t_bas_immapping (fimtypeid, fopenid, fuserid) VALUES ('1', 'wxopenid1', '1000001');
-- languages of the login page (LanguageService; fisdefault '1' marks the default)
CREATE TABLE IF NOT EXISTS T_INT_EnabledLanguage (
  fnumber VARCHAR(10) NOT NULL PRIMARY KEY,
  fisdefault VARCHAR(1) DEFAULT '0',
  fname VARCHAR(50)
);
DELETE FROM T_INT_EnabledLanguage WHERE fnumber IN ('zh_CN', 'en_US');
INSERT INTO T_INT_EnabledLanguage (fnumber, fisdefault, fname) VALUES ('zh_CN', '1', '简体中文');
INSERT INTO T_INT_EnabledLanguage (fnumber, fisdefault, fname) VALUES ('en_US', '0', 'English');
