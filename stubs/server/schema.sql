-- Schema of the dispatch server stand-in (stubs/server/haiso/HaisoServer.java): the tables the 配車表 screens use, and the
-- master tables that 受信 copies into the app's LocalData.db (with at least the columns DBHelper gives them).
CREATE DATABASE IF NOT EXISTS haiso CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'haiso'@'localhost' IDENTIFIED BY 'haiso';
CREATE USER IF NOT EXISTS 'haiso'@'127.0.0.1' IDENTIFIED BY 'haiso';
GRANT ALL ON haiso.* TO 'haiso'@'localhost';
GRANT ALL ON haiso.* TO 'haiso'@'127.0.0.1';
USE haiso;

CREATE TABLE IF NOT EXISTS haisya (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, cdbusy INT, dysagy VARCHAR(10), kbteik INT NOT NULL DEFAULT 0,
  nocarz INT, cduntn INT, cdsagy INT, carbusy INT, dytork DATETIME, dyhenk DATETIME NULL,
  ybint1 INT NOT NULL DEFAULT 0, ybint2 INT NOT NULL DEFAULT 0, ybint3 INT NOT NULL DEFAULT 0,
  ybint4 INT NOT NULL DEFAULT 0, ybint5 INT NOT NULL DEFAULT 0, ybint6 INT NOT NULL DEFAULT 0,
  ybvar1 VARCHAR(100), ybvar2 VARCHAR(100), ybvar3 VARCHAR(100),
  ybvar4 VARCHAR(100), ybvar5 VARCHAR(100), ybvar6 VARCHAR(100));
CREATE TABLE IF NOT EXISTS haisyamei (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, idhaisya INT NOT NULL, tmsagys TIME, tmsagye TIME,
  cdcour INT NOT NULL DEFAULT 0, nocour INT NOT NULL DEFAULT 0, noseq INT NOT NULL DEFAULT 0,
  norinj INT NOT NULL DEFAULT 0, cdyote INT NOT NULL DEFAULT 0, nmyote VARCHAR(40), dytork DATETIME, dyhenk DATETIME NULL,
  ybint1 INT NOT NULL DEFAULT 0, ybint2 INT NOT NULL DEFAULT 0, ybint3 INT NOT NULL DEFAULT 0,
  ybint4 INT NOT NULL DEFAULT 0, ybint5 INT NOT NULL DEFAULT 0, ybint6 INT NOT NULL DEFAULT 0,
  ybvar1 VARCHAR(100), ybvar2 VARCHAR(100), ybvar3 VARCHAR(100),
  ybvar4 VARCHAR(100), ybvar5 VARCHAR(100), ybvar6 VARCHAR(100));
CREATE TABLE IF NOT EXISTS haisyabiko (
  cdbusy INT NOT NULL, dysagy VARCHAR(10) NOT NULL, nmbiko TEXT, dytork DATETIME, dyhenk DATETIME NULL,
  ybint1 INT NOT NULL DEFAULT 0, ybint2 INT NOT NULL DEFAULT 0, ybint3 INT NOT NULL DEFAULT 0,
  ybint4 INT NOT NULL DEFAULT 0, ybint5 INT NOT NULL DEFAULT 0, ybint6 INT NOT NULL DEFAULT 0,
  ybvar1 VARCHAR(100), ybvar2 VARCHAR(100), ybvar3 VARCHAR(100),
  ybvar4 VARCHAR(100), ybvar5 VARCHAR(100), ybvar6 VARCHAR(100),
  PRIMARY KEY (cdbusy, dysagy));
CREATE TABLE IF NOT EXISTS mbsy (cdbusy INT NOT NULL PRIMARY KEY, nmbusy VARCHAR(40));
CREATE TABLE IF NOT EXISTS myote (cdyote INT NOT NULL PRIMARY KEY, nmyote VARCHAR(40),
  bcolor VARCHAR(30), fcolor VARCHAR(30), ybvar1 VARCHAR(100));
CREATE TABLE IF NOT EXISTS rinj (
  norinj INT NOT NULL PRIMARY KEY, cdjbsy INT, dysagy VARCHAR(10), tmsagy VARCHAR(20), nmirai VARCHAR(80),
  kbhais INT NULL, dykeis DATE NULL, dykeie DATE NULL, sudais INT NULL, cdtant INT,
  nmjyu1i VARCHAR(80), nmjyu2i VARCHAR(80), noteli VARCHAR(20), nmsesk VARCHAR(80), nmstan VARCHAR(40),
  notel VARCHAR(20), nmybn1 VARCHAR(20), nmjyu1 VARCHAR(80), nmjyu2 VARCHAR(80), nmsagy VARCHAR(80),
  nmbiko TEXT, cdkeiy INT,
  knryos DECIMAL(12,0) NOT NULL DEFAULT 0, kntaxs DECIMAL(12,0) NOT NULL DEFAULT 0,
  kngous DECIMAL(12,0) NOT NULL DEFAULT 0,
  dtssim INT NOT NULL DEFAULT 99, mtsiha INT NOT NULL DEFAULT 0, dtsiha INT NOT NULL DEFAULT 99,
  kbsiha INT NOT NULL DEFAULT 1, kbmani INT NULL, kburih INT NULL, kbahyo INT NULL);
CREATE TABLE IF NOT EXISTS rinjmei (norinj INT NOT NULL, cdshob INT, cdhinz INT, nmhinm VARCHAR(80),
  kbtani INT NOT NULL DEFAULT 0, suryoz DECIMAL(10,1) NOT NULL DEFAULT 0,
  kntank DECIMAL(12,1) NOT NULL DEFAULT 0, kngakz DECIMAL(12,1) NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS mshobn (cdshob INT NOT NULL PRIMARY KEY, nmshob VARCHAR(60));
CREATE TABLE IF NOT EXISTS msin (cdsyai INT NOT NULL PRIMARY KEY, nmsyai VARCHAR(40));

-- masters, shared with the app's local tables
CREATE TABLE IF NOT EXISTS mcar (nocarz INT NOT NULL PRIMARY KEY, cdbusy INT, suseki INT, nmcars VARCHAR(40),
  nmbiko VARCHAR(200), ybint1 INT NOT NULL DEFAULT 0, ybvar1 VARCHAR(100));
CREATE TABLE IF NOT EXISTS mjugy (cdjugy INT NOT NULL PRIMARY KEY, nmname VARCHAR(40), cdbusy INT);
CREATE TABLE IF NOT EXISTS mgs (cdgsst INT NOT NULL PRIMARY KEY, nmgsst VARCHAR(60), nmbiko VARCHAR(200));
CREATE TABLE IF NOT EXISTS mkais (cdkais INT NOT NULL PRIMARY KEY, nmkais VARCHAR(60));
CREATE TABLE IF NOT EXISTS mhin (cdhinz INT NOT NULL PRIMARY KEY, nmhinz VARCHAR(60), cdkais INT);
CREATE TABLE IF NOT EXISTS mshobj (cdshobj INT NOT NULL PRIMARY KEY, nmshobj VARCHAR(60), kbhuyo INT,
  nmadre VARCHAR(120), nmbiko VARCHAR(200));
CREATE TABLE IF NOT EXISTS mcour (cdcour INT NOT NULL PRIMARY KEY, kbdel INT NOT NULL DEFAULT 0, nmcour VARCHAR(60),
  cdbusy INT, cdyobi INT, dyteks DATETIME NULL, dyteke DATETIME NULL);
CREATE TABLE IF NOT EXISTS mcourjun (cdcour INT NOT NULL, nocour INT NOT NULL, nokeiy INT, nokeiya INT, cdkeis INT,
  nmsya1s VARCHAR(80), nmjyu1s VARCHAR(80), nmjyu2s VARCHAR(80), cdhinz INT, nmhinz VARCHAR(60), cdyobi INT,
  cdshuz INT, sybetu INT, nmmemo VARCHAR(80), dtkeie DATETIME NULL, edyymm DATETIME NULL, nmsagy VARCHAR(80),
  dtkeis DATETIME NULL, kbshus INT, kbmanifesto INT, kbmsg INT, PRIMARY KEY (cdcour, nocour));
CREATE TABLE IF NOT EXISTS coury (idcour INT NOT NULL PRIMARY KEY, dyshuy DATE, cdcour INT, nmcour VARCHAR(60),
  cdbusy INT, cdyobi INT);
CREATE TABLE IF NOT EXISTS courym (idcour INT NOT NULL, dyshuy DATE NOT NULL, cdcour INT NOT NULL, nocour INT NOT NULL,
  nokeiy INT, nokeiya INT, cdkeis INT, nmsya1s VARCHAR(80), nmjyu1s VARCHAR(80), nmjyu2s VARCHAR(80), cdhinz INT,
  nmhinz VARCHAR(60), cdyobi INT, cdshuz INT, sybetu INT, nmmemo VARCHAR(80), dtkeie DATETIME NULL,
  edyymm DATETIME NULL, nmsagy VARCHAR(80), dtkeis DATETIME NULL, kbshus INT, kbtuik INT, kbmanifesto INT,
  kbmsg INT, PRIMARY KEY (idcour, dyshuy, cdcour, nocour));
