-- The app's database, created by AppDb on first open. Statements end with ';'.
-- Synced tables: filled and cleared by the server's sync (AppSyncProcessDb).
CREATE TABLE configtable (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE bundle (bundleid TEXT PRIMARY KEY, params TEXT, androidfile TEXT, position INTEGER, modified INTEGER);
CREATE TABLE entity (entity TEXT, id TEXT, data TEXT, PRIMARY KEY (entity, id));
-- Local tables: kept by the app, never cleared by a sync.
-- magicdata: rows of the JS data groups; status 0 open, 1 committed (to send), 2 sent (awaiting the sync's end).
CREATE TABLE magicdata (id INTEGER PRIMARY KEY AUTOINCREMENT, bundleid TEXT, groupid TEXT, status INTEGER, category TEXT, key TEXT, data TEXT, categoryref TEXT, keyref TEXT, dataref TEXT);
CREATE TABLE notificationhistory (custom1 TEXT, custom2 TEXT, custom3 TEXT, custom4 TEXT, custom5 TEXT, dttime TEXT, message TEXT);
-- appsettings: values AppConfig.setValue writes; they win over configtable and the shipped defaults.
CREATE TABLE appsettings (key TEXT PRIMARY KEY, value TEXT);
-- appstate: activation, login and user of AppLogin.
CREATE TABLE appstate (key TEXT PRIMARY KEY, value TEXT);
-- devsettings: per-bundle developer settings (JSON value) of AppDevSettings.
CREATE TABLE devsettings (key TEXT PRIMARY KEY, value TEXT);
