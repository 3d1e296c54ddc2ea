-- Tables the job reads and writes. The log keyspaces are one per day: clientlogs_yyyyMMdd.
CREATE KEYSPACE IF NOT EXISTS clientlogs_20261201 WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE KEYSPACE IF NOT EXISTS clientlogs_20261202 WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};
CREATE KEYSPACE IF NOT EXISTS geo_reports WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1};

CREATE TABLE IF NOT EXISTS clientlogs_20261201.pfclientlogs (accountid text, logtime timestamp, accountidhash int, association text, name text, serializedfields text, sessionid text, userid text, instrumentationcontext text, PRIMARY KEY (accountid, logtime));
CREATE TABLE IF NOT EXISTS clientlogs_20261201.reachclientlogs (accountid text, logtime timestamp, accountidhash int, association text, name text, serializedfields text, sessionid text, userid text, instrumentationcontext text, PRIMARY KEY (accountid, logtime));
CREATE TABLE IF NOT EXISTS clientlogs_20261202.pfclientlogs (accountid text, logtime timestamp, accountidhash int, association text, name text, serializedfields text, sessionid text, userid text, instrumentationcontext text, PRIMARY KEY (accountid, logtime));
CREATE TABLE IF NOT EXISTS clientlogs_20261202.reachclientlogs (accountid text, logtime timestamp, accountidhash int, association text, name text, serializedfields text, sessionid text, userid text, instrumentationcontext text, PRIMARY KEY (accountid, logtime));

-- file_blobs holds the user-agent regexes under the filename regexes.yaml.
CREATE TABLE IF NOT EXISTS geo_reports.file_blobs (filename text PRIMARY KEY, content blob);
CREATE TABLE IF NOT EXISTS geo_reports.userosanddevice (scenarioid int, reportlevel int, dateid int, keyid text, displayname text, externalid text, lastmodified timestamp, timeresolutionid int, value float, PRIMARY KEY ((scenarioid, dateid), reportlevel, keyid));
