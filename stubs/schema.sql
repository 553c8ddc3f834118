-- Stand-in for SQL Server: the tables of RCI_UCS and RCI_DMETL that the library's queries read,
-- with only the columns they name, all in schema dbo of the stand-in's H2 database; the function
-- dbo.convert_unixtolocaltime, and CONVERT_STYLE, which the stand-in puts in place of
-- CONVERT(type, value, style).
CREATE ALIAS convert_unixtolocaltime FOR 'sqlserver.SqlServerStandIn.unixToLocal';
CREATE ALIAS CONVERT_STYLE FOR 'sqlserver.SqlServerStandIn.convertStyle';

CREATE TABLE Interaction (startdate DATETIME, enddate DATETIME, subject NVARCHAR(50),
  StrAttribute1 NVARCHAR(50), StrAttribute3 NVARCHAR(50), StrAttribute5 NVARCHAR(50), StrAttribute6 NVARCHAR(50),
  StrAttribute7 NVARCHAR(20), StrAttribute8 NVARCHAR(20), StrAttribute9 NVARCHAR(20));

CREATE TABLE login (agentdbid INT, time INT, status INT);
CREATE TABLE object (confserver_obj_id INT, presentation_name NVARCHAR(100));

CREATE TABLE R_A_I_VOICE_DAY (object_id INT, TIME_KEY INT, A_TOT_TIME_LOGIN INT, A_TOT_READY_TIME INT,
  A_TOT_TIME_BREAK INT, A_TOT_TIME_LUNCH INT, A_TOT_TIME_BOFFICE INT, A_TOT_TIME_TRAIN INT, A_TOT_TALK_TIME INT);
CREATE TABLE O_A_I_VOICE_DAY (object_id INT, presentation_name NVARCHAR(100));
CREATE TABLE T_A_I_VOICE_DAY (TIME_KEY INT, BEGIN_TIME DATETIME);

CREATE TABLE R_A_I_VOICE_NO_AGG (object_id INT, TIME_KEY INT, A_TOT_TIME_LOGIN INT, A_TOT_READY_TIME INT,
  A_TOT_TIME_BREAK INT, A_TOT_TIME_LUNCH INT, A_TOT_TIME_BOFFICE INT, A_TOT_TIME_TRAIN INT, A_TOT_TALK_TIME INT);
CREATE TABLE O_A_I_VOICE_NO_AGG (object_id INT, presentation_name NVARCHAR(100));
CREATE TABLE T_A_I_VOICE_NO_AGG (TIME_KEY INT, BEGIN_TIME DATETIME);
