-- Stand-in for the host platform's system tables, written from their callers.
CREATE TABLE IF NOT EXISTS t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    fenable BOOLEAN DEFAULT TRUE, fisbizunit BOOLEAN DEFAULT FALSE, fiscompany BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_org_structure (fid BIGINT PRIMARY KEY, forgid BIGINT, fviewid BIGINT,
    fparentid BIGINT DEFAULT 0, fisctrlunit BOOLEAN DEFAULT FALSE, fenable BOOLEAN DEFAULT TRUE,
    fisfreeze BOOLEAN DEFAULT FALSE, flongnumber VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_org_viewschema (fid BIGINT PRIMARY KEY, fnumber VARCHAR(50), fname VARCHAR(100),
    ftreetype VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_org_func (fnumber VARCHAR(50) PRIMARY KEY, fproperty VARCHAR(50));
CREATE TABLE IF NOT EXISTS t_meta_entityobject (fid VARCHAR(80) PRIMARY KEY, fnumber VARCHAR(80), fname VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_bd_defaultctrlstrategy (fid BIGINT PRIMARY KEY, fbasedataid VARCHAR(80),
    fdefaultctrlstrategy VARCHAR(10) DEFAULT '', fctrlviewid BIGINT DEFAULT 0, fplugin VARCHAR(255) DEFAULT '',
    fmasteridpropname VARCHAR(50) DEFAULT '', fmasteridfieldname VARCHAR(50) DEFAULT '',
    fissyncdata BOOLEAN DEFAULT FALSE, fsynallfield BOOLEAN DEFAULT FALSE, fentryruleenable BOOLEAN DEFAULT FALSE,
    fuseorgfunc VARCHAR(20) DEFAULT '', fstrongctrl BOOLEAN DEFAULT FALSE, fenableversion BOOLEAN DEFAULT FALSE,
    fnonecustom BOOLEAN DEFAULT FALSE, fassignundetail BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_bd_basedataview (fid BIGINT PRIMARY KEY, fbasedataid VARCHAR(80), fctrlviewid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_ctrlstrategy (fid BIGINT PRIMARY KEY, fbasedataviewid BIGINT, fcuid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_ctrlstrategyentry (fentryid BIGINT PRIMARY KEY, fid BIGINT, fcreateorgid BIGINT,
    fctrlstrategy VARCHAR(10), fctrltype VARCHAR(10) DEFAULT '', fmanagestrategy VARCHAR(10) DEFAULT '');
CREATE TABLE IF NOT EXISTS t_perm_userperm (fuserid BIGINT, fentity VARCHAR(80), fpermitem VARCHAR(50), forgid BIGINT);
CREATE TABLE IF NOT EXISTS t_perm_datarule (fuserid BIGINT, fentity VARCHAR(80), fpermitem VARCHAR(50),
    frule VARCHAR(1000));
CREATE TABLE IF NOT EXISTS t_bd_fieldrule (fbasedataid VARCHAR(80), forgid BIGINT DEFAULT 0, fprop VARCHAR(80),
    fupdate BOOLEAN DEFAULT TRUE, fsynall BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_bd_entryunique (fbasedataid VARCHAR(80), fentry VARCHAR(80), ffield VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_bd_ctrllog (fid BIGINT PRIMARY KEY, fentity VARCHAR(80), fdataid BIGINT, forgid BIGINT,
    fresult VARCHAR(20), fmessage VARCHAR(2000));
CREATE TABLE IF NOT EXISTS t_log_app (fid BIGINT PRIMARY KEY, fuserid BIGINT, fbizobjid VARCHAR(80),
    fbizappid VARCHAR(80), forgid BIGINT, fopname VARCHAR(255), fopdesc VARCHAR(2000), foptime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_form_page (fpageid VARCHAR(80) PRIMARY KEY, fformid VARCHAR(80), fappid VARCHAR(80),
    flist BOOLEAN DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS t_form_pagecache (fpageid VARCHAR(80), fkey VARCHAR(80), fvalue VARCHAR(4000));
CREATE TABLE IF NOT EXISTS t_meta_app (fid VARCHAR(80) PRIMARY KEY, fnumber VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_meta_form (fformid VARCHAR(80) PRIMARY KEY, fentityid VARCHAR(80));
CREATE TABLE IF NOT EXISTS t_mutex_datalock (fentity VARCHAR(80), fgroupid VARCHAR(80), fdataid VARCHAR(80),
    fholder VARCHAR(255));
