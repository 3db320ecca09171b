-- Stand-in for Oracle's data dictionary view USER_OBJECTS, which MariaDB lacks: OBJECT_NAME only,
-- the tables of the current database with their names upper-cased, so that OperateDB.existsTable
-- runs unchanged against the test database.
CREATE OR REPLACE VIEW USER_OBJECTS AS
	SELECT UPPER(TABLE_NAME) AS OBJECT_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE();
