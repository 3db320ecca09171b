/*
 * Tests OperateDB's static helpers against the MySQL database behind the context's jdbcTemplate,
 * which is used both to prepare tables and to check results independently. One WebApp serves the
 * class; the od_user and od_copy tables are dropped before each test and od_user is recreated
 * empty, so every test starts from the same schema.
 */
package cn.braravik.toolkit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.braravik.toolkit.WebApp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.util.StreamUtils;

public class OperateDBTest {

	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void start() throws Exception {
		jdbc = (JdbcTemplate) new WebApp().spring.getBean("jdbcTemplate");
	}

	@Before
	public void table() {
		jdbc.execute("DROP TABLE IF EXISTS od_user");
		jdbc.execute("DROP TABLE IF EXISTS od_copy");
		jdbc.execute("CREATE TABLE od_user (id VARCHAR(8), name VARCHAR(20), age INT)");
	}

	/**
	 * Turns alternating column names and values into an ordered map; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, Object> row(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Reads the column type as information_schema reports it for the current schema, in lower
	 * case, for example varchar(10).
	 */
	private static String columnType(String table, String column) {
		return jdbc.queryForObject("SELECT COLUMN_TYPE FROM information_schema.COLUMNS WHERE TABLE_SCHEMA = DATABASE()"
				+ " AND TABLE_NAME = ? AND COLUMN_NAME = ?", String.class, table, column);
	}

	@Test
	public void rowsAndKeys() {
		// On an empty table the next key is 1, zero-padded to width 8; once 00000001 and 00000002
		// exist it is 00000003.
		assertEquals("00000001", OperateDB.getAssignedPkID("od_user", "id", 8));
		assertTrue(OperateDB.insertData("od_user", row("id", "00000001", "name", "张三", "age", 30)));
		assertTrue(OperateDB.insertData("od_user", row("id", OperateDB.getAssignedPkID("od_user", "id", 8), "name", "b", "age", 5)));
		assertEquals("00000003", OperateDB.getAssignedPkID("od_user", "id", 8));
		// updateData takes a raw SQL condition string, while updateDataById builds the condition
		// from a column and a value.
		assertTrue(OperateDB.updateData("od_user", row("age", 31), "name = '张三'"));
		assertTrue(OperateDB.updateDataById("od_user", row("name", "李四"), "id", "00000001"));
		assertEquals("李四:31", jdbc.queryForObject("SELECT CONCAT(name, ':', age) FROM od_user WHERE id = '00000001'", String.class));
		assertTrue(OperateDB.deleteDateById("od_user", "id", "00000002"));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM od_user", Integer.class).intValue());
		// Errors come back as false or null rather than exceptions: inserting into a missing table
		// fails, and asking that table for a key gives null.
		assertFalse(OperateDB.insertData("od_none", row("id", "1")));
		assertNull(OperateDB.getAssignedPkID("od_none", "id", 8));
		// The UUID is 32 lower-case hex characters, with no dashes.
		assertTrue(OperateDB.getUUID().matches("[0-9a-f]{32}"));
	}

	@Test
	public void loadsWhenTheDatabaseCannotBeReached() throws Exception {
		// The class bytes are defined again in a child loader, so OperateDB's static initialiser
		// runs a second time; every other class still comes from the parent.
		final byte[] bytes = StreamUtils.copyToByteArray(getClass().getResourceAsStream("OperateDB.class"));
		ClassLoader fresh = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				return name.equals(OperateDB.class.getName()) ? defineClass(name, bytes, 0, bytes.length) : super.loadClass(name, resolve);
			}
		};
		// The shared data source gets a wrong password first, so that initialiser cannot connect;
		// the test passes only if the class still initialises without throwing, and the finally
		// block restores the password for the other tests.
		DriverManagerDataSource dataSource = (DriverManagerDataSource) jdbc.getDataSource();
		dataSource.setPassword("wrong");
		try {
			Class.forName(OperateDB.class.getName(), true, fresh);
		} finally {
			dataSource.setPassword("braravik");
		}
	}

	@Test
	public void tablesAndColumns() {
		assertTrue(OperateDB.existsTable("od_user"));
		assertFalse(OperateDB.existsTable("od_copy"));
		// Copying the structure into od_copy succeeds once and answers false once the target
		// exists.
		assertTrue(OperateDB.createExpendTableByTable("od_user", "od_copy"));
		assertTrue(OperateDB.existsTable("od_copy"));
		assertFalse(OperateDB.createExpendTableByTable("od_user", "od_copy"));
		assertTrue(OperateDB.alterTable("od_user", "memo", "VARCHAR(10)"));
		assertEquals("varchar(10)", columnType("od_user", "memo"));
		// Without a name the row stores null there; the age 42 must survive the type change to
		// VARCHAR(6) as the text "42".
		OperateDB.insertData("od_user", row("id", "1", "age", 42));
		assertTrue(OperateDB.alterColumnType("od_user", "age", "VARCHAR(6)"));
		assertEquals("varchar(6)", columnType("od_user", "age"));
		assertEquals("42", jdbc.queryForObject("SELECT age FROM od_user", String.class));
		// od_copy was copied before memo was added, and its age column is changed on its own.
		assertTrue(OperateDB.alterColumnType("od_copy", "age", "BIGINT"));
		assertEquals("bigint(20)", columnType("od_copy", "age"));
	}
}
