-- Demo data of the example: the host's org tree, strategies and permissions, and two base data
-- types with their companion tables. Every run clears all tables and fills them anew.
CREATE TABLE IF NOT EXISTS t_bd_material (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    fmasterid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0, forgid BIGINT DEFAULT 0,
    fctrlstrategy VARCHAR(10), fenable BOOLEAN DEFAULT TRUE, fdisablerid BIGINT DEFAULT 0, fdisabledate TIMESTAMP,
    fstatus VARCHAR(10) DEFAULT 'C', fparentid BIGINT DEFAULT 0, fisleaf BOOLEAN DEFAULT TRUE);
CREATE TABLE IF NOT EXISTS t_bd_material_entry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT DEFAULT 0,
    fsrcentryid BIGINT DEFAULT 0, funitid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_unit (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    fmasterid BIGINT DEFAULT 0, fcreateorgid BIGINT DEFAULT 0, fuseorgid BIGINT DEFAULT 0,
    fctrlstrategy VARCHAR(10), fenable BOOLEAN DEFAULT TRUE, fstatus VARCHAR(10) DEFAULT 'C');
CREATE TABLE IF NOT EXISTS t_bd_materialUseReg (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0',
    fassignorgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_material_U (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_materialExc (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fnewdataid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_material_r3 (fid BIGINT, frefstatus CHAR(1));
CREATE TABLE IF NOT EXISTS t_bd_unitUseReg (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fadminorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0',
    fassignorgid BIGINT DEFAULT 0, fmasterid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_unit_U (fdataid BIGINT, fuseorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_unitExc (fdataid BIGINT, fuseorgid BIGINT, fcreateorgid BIGINT DEFAULT 0,
    fnewdataid BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_unit_r3 (fid BIGINT, frefstatus CHAR(1));

DELETE FROM t_org_org; DELETE FROM t_org_structure; DELETE FROM t_org_viewschema; DELETE FROM t_org_func;
DELETE FROM t_meta_entityobject; DELETE FROM t_bd_defaultctrlstrategy; DELETE FROM t_bd_basedataview;
DELETE FROM t_bd_ctrlstrategy; DELETE FROM t_bd_ctrlstrategyentry; DELETE FROM t_perm_userperm;
DELETE FROM t_perm_datarule; DELETE FROM t_bd_fieldrule; DELETE FROM t_bd_entryunique; DELETE FROM t_bd_ctrllog;
DELETE FROM t_log_app; DELETE FROM t_form_page; DELETE FROM t_form_pagecache; DELETE FROM t_meta_app;
DELETE FROM t_meta_form; DELETE FROM t_mutex_datalock;
DELETE FROM t_bd_material; DELETE FROM t_bd_material_entry; DELETE FROM t_bd_unit; DELETE FROM t_bd_materialUseReg;
DELETE FROM t_bd_material_U; DELETE FROM t_bd_materialExc; DELETE FROM t_bd_material_r3; DELETE FROM t_bd_unitUseReg;
DELETE FROM t_bd_unit_U; DELETE FROM t_bd_unitExc; DELETE FROM t_bd_unit_r3;

-- The org tree in the control view 16: 100 → 101 → 103, 100 → 102; 103 is no control unit.
INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype) VALUES (16, '16', 'Control view', '16');
INSERT INTO t_org_org (fid, fnumber, fname, fenable, fisbizunit, fiscompany) VALUES
    (100, 'G', 'Group', TRUE, TRUE, TRUE), (101, 'A', 'Company A', TRUE, TRUE, TRUE),
    (102, 'B', 'Company B', TRUE, TRUE, TRUE), (103, 'A1', 'Department A1', TRUE, TRUE, FALSE);
INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit, fenable, fisfreeze, flongnumber) VALUES
    (1, 100, 16, 0, TRUE, TRUE, FALSE, '100'), (2, 101, 16, 100, TRUE, TRUE, FALSE, '100!101'),
    (3, 102, 16, 100, TRUE, TRUE, FALSE, '100!102'), (4, 103, 16, 101, FALSE, TRUE, FALSE, '100!101!103');
INSERT INTO t_org_func (fnumber, fproperty) VALUES ('01', 'isbizunit');

-- Base data types, their defaults and the per-org strategies of bd_material.
INSERT INTO t_meta_entityobject (fid, fnumber, fname) VALUES
    ('bd_material', 'bd_material', 'Material'), ('bd_unit', 'bd_unit', 'Unit');
INSERT INTO t_bd_defaultctrlstrategy (fid, fbasedataid, fdefaultctrlstrategy, fctrlviewid, fmasteridpropname,
    fmasteridfieldname, fissyncdata, fsynallfield, fentryruleenable, fuseorgfunc) VALUES
    (1, 'bd_material', '2', 16, 'masterid', 'fmasterid', TRUE, FALSE, TRUE, '01'),
    (2, 'bd_unit', '5', 16, '', '', FALSE, FALSE, FALSE, '01');
INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlviewid) VALUES (1, 'bd_material', 16), (2, 'bd_unit', 16);
INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (1, 1, 100);
INSERT INTO t_bd_ctrlstrategyentry (fentryid, fid, fcreateorgid, fctrlstrategy) VALUES (11, 1, 100, '5'),
    (12, 1, 101, '2');
INSERT INTO t_bd_fieldrule (fbasedataid, forgid, fprop, fupdate) VALUES ('bd_material', 0, 'entryentity', FALSE);
INSERT INTO t_bd_entryunique (fbasedataid, fentry, ffield) VALUES ('bd_material', 'entryentity', 'srcentryid');

-- User 1 may create and query everywhere; user 2 only in 101 and 103.
INSERT INTO t_perm_userperm (fuserid, fentity, fpermitem, forgid) VALUES
    (1, 'bd_material', '47156aff000000ac', 0), (1, 'bd_material', '47150e89000000ac', 0),
    (1, 'bd_unit', '47156aff000000ac', 0), (1, 'bd_unit', '47150e89000000ac', 0),
    (2, 'bd_material', '47156aff000000ac', 101), (2, 'bd_material', '47156aff000000ac', 103),
    (2, 'bd_material', '47150e89000000ac', 101), (2, 'bd_material', '47150e89000000ac', 103);

-- Records: 1001 global share by 100; 1002 assigned by 101 to 102 (and, unassigned, to 103); 1003 shared
-- down from 101; 1004 private to 102; 1005 is 102's own copy of 1002; 1006 (child of 1002) assigned to 102.
INSERT INTO t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fuseorgid, forgid, fctrlstrategy,
    fparentid, fisleaf) VALUES
    (1001, 'M-001', 'Steel', 1001, 100, 100, 100, '5', 0, TRUE),
    (1002, 'M-002', 'Copper', 1002, 101, 101, 101, '2', 0, FALSE),
    (1003, 'M-003', 'Zinc', 1003, 101, 101, 101, '6', 0, TRUE),
    (1004, 'M-004', 'Tin', 1004, 102, 102, 102, '7', 0, TRUE),
    (1005, 'M-002', 'Copper (B)', 1002, 102, 102, 102, '2', 0, FALSE),
    (1006, 'M-006', 'Copper wire', 1006, 101, 101, 101, '2', 1002, TRUE);
INSERT INTO t_bd_material_entry (fentryid, fid, fseq, fsrcentryid, funitid) VALUES
    (2001, 1001, 1, 2001, 3001), (2003, 1002, 1, 2003, 3001), (2005, 1002, 2, 2005, 3001),
    (2004, 1005, 1, 2003, 3002);
INSERT INTO t_bd_materialUseReg (fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign,
    fassignorgid, fmasterid) VALUES
    (1002, 102, 101, 101, '2', '1', 101, 1002), (1002, 103, 101, 101, '2', '0', 0, 1002),
    (1006, 102, 101, 101, '2', '1', 101, 1006), (1005, 102, 102, 102, '2', '0', 0, 1002);
INSERT INTO t_bd_materialExc (fdataid, fuseorgid, fcreateorgid, fnewdataid) VALUES (1002, 102, 101, 0);
INSERT INTO t_bd_material_U (fdataid, fuseorgid) VALUES (1001, 100), (1002, 101), (1003, 101), (1006, 101),
    (1004, 102), (1005, 102), (1006, 102), (1003, 103), (1002, 103);
INSERT INTO t_bd_unit (fid, fnumber, fname, fmasterid, fcreateorgid, fuseorgid, fctrlstrategy) VALUES
    (3001, 'PCS', 'Piece', 3001, 100, 100, '5'), (3002, 'BOX', 'Box', 3002, 101, 101, '7');
INSERT INTO t_bd_unit_U (fdataid, fuseorgid) VALUES (3001, 100), (3002, 101);
