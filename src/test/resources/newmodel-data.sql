-- Test data of the new-model type bd_supplier, loaded after the demo data: its tables, its default
-- strategy ('2', view 16) and records: 4001 global share by 100; 4002 assigned by 101 to 102; 4003
-- private to 102; 4004 global share by 100, not audited.
CREATE TABLE IF NOT EXISTS t_bd_supplier (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fmasterid BIGINT DEFAULT 0,
    fcreateorgid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10),
    fenable BOOLEAN DEFAULT TRUE, fstatus VARCHAR(10) DEFAULT 'C', fbitindex BIGINT, fsourcedata BIGINT DEFAULT 0,
    fsrcindex BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_supplierUseReg (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0',
    fassignorgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_supplier_U (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_supplierExc (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fnewdataid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_supplier_r3 (fid BIGINT, frefstatus CHAR(1));
DELETE FROM t_bd_supplier; DELETE FROM t_bd_supplierUseReg; DELETE FROM t_bd_supplier_U; DELETE FROM t_bd_supplierExc;
DELETE FROM t_bd_supplier_r3;

INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES ('bd_supplier', 'bd_supplier', 'Supplier');
INSERT INTO t_bd_defaultctrlstrategy (fid, fbasedataid, fdefaultctrlstrategy, fctrlviewid, fuseorgfunc) VALUES
    (3, 'bd_supplier', '2', 16, '01');
INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlviewid) VALUES (3, 'bd_supplier', 16);
INSERT INTO t_bd_supplier (fid, fnumber, fmasterid, fcreateorgid, fuseorgid, forgid, fctrlstrategy, fbitindex,
    fstatus) VALUES (4001, 'S-001', 4001, 100, 100, 100, '5', 1, 'C'), (4002, 'S-002', 4002, 101, 101, 101, '2', 2, 'C'),
    (4003, 'S-003', 4003, 102, 102, 102, '7', 3, 'C'), (4004, 'S-004', 4004, 100, 100, 100, '5', 4, 'A');
INSERT INTO t_bd_supplierUseReg (fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign,
    fassignorgid, fmasterid) VALUES (4002, 102, 101, 101, '2', '1', 101, 4002);
INSERT INTO t_bd_supplier_U (fdataid, fuseorgid) VALUES (4001, 100), (4004, 100), (4002, 101), (4002, 102), (4003, 102);
