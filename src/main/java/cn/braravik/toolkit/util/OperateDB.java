/*
 * Static JDBC helpers for creating and altering tables, writing rows and generating primary keys.
 * All of them run through one JdbcTemplate, fetched lazily from the current Spring web application
 * context. A static initializer reads the database product name once, at class load, and records
 * whether it is Oracle or MySQL. existsTable and getIncrementPK pick their SQL from that flag and
 * fall back to Oracle syntax. Table, column and condition strings are joined into the SQL text,
 * while row values are bound as parameters. Most methods print exceptions and return false or null
 * instead of throwing.
 */
package cn.braravik.toolkit.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

public final class OperateDB {
	//判断数据库，oracle为1，mysql为2
	private static int databaseProductType;
	/**
	 * Cached after the first lookup; null before it.
	 */
	private static JdbcTemplate jd = null;

	public static JdbcTemplate getJdbcTemplate(){
		// The context is only dereferenced while jd is null, so the first call needs a running web
		// application context.
		WebApplicationContext wac = ContextLoader.getCurrentWebApplicationContext();
		if(jd == null){
			jd = (JdbcTemplate) wac.getBean("jdbcTemplate");
		}
		return jd;
	}
	
	static{
		Connection conn = null;
		try {
			// Runs at class load, so the first use of any helper needs the web context and a
			// working data source. Any other product name, or a SQLException, leaves the type at
			// 0, and 0 takes the Oracle branches.
			conn = getJdbcTemplate().getDataSource().getConnection();
			DatabaseMetaData md = conn.getMetaData();
            String databaseProductName = md.getDatabaseProductName();
            if("oracle".equalsIgnoreCase(databaseProductName)) databaseProductType = 1;
            else if("mysql".equalsIgnoreCase(databaseProductName)) databaseProductType = 2;
		} catch (SQLException e) {
			e.printStackTrace();
		}finally{
			try {
				// Returns the borrowed connection to the data source.
				if(conn != null) conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static boolean existsTable(String tableName){
		// The Oracle form checks objects owned by the current schema and upper-cases the name. The
		// MySQL form checks the current database. Any nonzero count means the table exists.
		String sql="SELECT COUNT(*) FROM USER_OBJECTS WHERE OBJECT_NAME = UPPER (?)";
		if(databaseProductType == 2) sql="SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?";
		int num = getJdbcTemplate().queryForInt(sql, tableName);
		if(num == 0){
			return false;//表不存在
		}else{
			return true;//表已经存在
		}
	}
	
	public static synchronized boolean createExpendTableByTable(String baseTable, String newTableName){
		if(!existsTable(newTableName)){
			// The predicate 1=2 matches no rows, so the new table copies the base table's columns
			// but no data. Synchronizing on the class keeps two callers in this JVM from both
			// passing the existence check.
			String sql = "create table "+newTableName+" as select * from "+baseTable+" where 1=2 ";
			try {
				getJdbcTemplate().execute(sql);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// Also returned when the table already exists, so false does not always mean failure.
		return false;
	}
	
	/**
	 * alterTable:(为表增加一列). <br/>
	 * 
	 *
	 * @param tableName
	 * @param column
	 * @param dataStruct
	 * @return
	 */
	public static synchronized boolean alterTable(String tableName, String column,String dataStruct){
		// For example, ("T", "C", "VARCHAR2(10)") runs "alter table T add C VARCHAR2(10)".
		String sql = "alter table "+tableName+" add "+column+" "+dataStruct;
		try {
			getJdbcTemplate().execute(sql);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean insertData(String tableName, Map<String, Object> map){
		StringBuffer sb = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();
		List<Object> valueObj = new ArrayList<Object>();
		sb.append("insert into ").append(tableName).append(" (");
		// Columns, placeholders and values are built in one pass over keySet, so the i-th column
		// matches the i-th bound value. For example, {name=a, age=3} gives "insert into T
		// (name,age)  values(?,?)" with [a, 3].
		for(String key : map.keySet()){
			sb.append(key).append(",");
			sb2.append("?,");
			valueObj.add(map.get(key));
		}
		// Drops the trailing comma. With an empty map, the deleteCharAt(-1) on sb2 below throws
		// StringIndexOutOfBoundsException outside the try block.
		sb.deleteCharAt(sb.length()-1);
		sb2.deleteCharAt(sb2.length()-1);
		sb.append(") ");
		sb.append(" values(");
		sb.append(sb2);
		sb.append(")");
		try {
			getJdbcTemplate().update(sb.toString(), valueObj.toArray());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean updateData(String tableName, Map<String, Object> map, String condition){
		// A null or empty map returns false before any SQL is built.
		if(map==null || map.isEmpty()) return false;
		StringBuffer sb = new StringBuffer();
		List<Object> valueObj = new ArrayList<Object>();
		sb.append("update ").append(tableName).append(" set ");
		for(String key : map.keySet()){
			sb.append(key).append(" = ").append("?").append(" ,");
			valueObj.add(map.get(key));
		}
		// Removes the final comma, leaving for example "set a = ? , b = ? ".
		sb.deleteCharAt(sb.length()-1);
		// Without a condition no WHERE clause is added, so every row is updated. A condition is
		// appended as raw SQL and is not bound.
		if(condition == null ||condition.isEmpty()){//修改整个表所有行
			
		}else{
			sb.append(" where ").append(condition);
		}
		try {
			getJdbcTemplate().update(sb.toString(), valueObj.toArray());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean updateDataById(String tableName, Map<String, Object> map, String idcolumnname, String id){
		if(map==null || map.isEmpty()) return false;
		StringBuffer sb = new StringBuffer();
		List<Object> valueObj = new ArrayList<Object>();
		sb.append("update ").append(tableName).append(" set ");
		for(String key : map.keySet()){
			sb.append(key).append(" = ").append("?").append(" ,");
			valueObj.add(map.get(key));
		}
		sb.deleteCharAt(sb.length()-1);
		sb.append(" where ").append(idcolumnname+" = ?");
		// The id is bound last, matching the placeholder in the WHERE clause that follows the SET
		// placeholders.
		valueObj.add(id);
		try {
			getJdbcTemplate().update(sb.toString(), valueObj.toArray());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean deleteDateById(String tableName, String idcolumnname, String id){
		StringBuffer sb = new StringBuffer();
		sb.append("DELETE FROM ").append(tableName).append(" WHERE ").append(idcolumnname).append(" = ?");
		try {
			// Returns true even when no row matched, because the update count is ignored.
			getJdbcTemplate().update(sb.toString(), id);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * getIncrementPK:获取表中的主键最大ID，并+1
	 *
	 * @param tablename
	 * @param columnname
	 * @return
	 */
	public static synchronized Integer getIncrementPK(String tablename, String columnname){
		String maxSql = "";
		// The key is the column maximum plus one: a maximum of 100 gives 101, and an empty table
		// gives 0 + 1 = 1. In the Oracle form, to_number makes character keys compare as numbers.
		switch(databaseProductType){
		case 1:
			maxSql = "select nvl(to_number(max(" + columnname + ")),0) from " + tablename;
			break;
		case 2:
			maxSql = "select IFNULL(max("+ columnname +"),0) from "+ tablename;
			break;
		default:
			maxSql = "select nvl(to_number(max(" + columnname + ")),0) from " + tablename;
		break;
		}
		try {
			Integer i = getJdbcTemplate().queryForInt(maxSql);
			return i+1;
		} catch (Exception e) {
			e.printStackTrace();
			// Null signals failure, and getAssignedPkID passes it on.
			return null;
		}
	}
	/**
	 * getAssignedPkID:为创建的主键ID进行数字前补0处理，
	 * 如表中主键最大ID为100、length为8时，该方法可获得“00000101”
	 *
	 * @param tablename
	 * @param columnname
	 * @param length
	 * @return
	 */
	public static synchronized String getAssignedPkID(String tablename, String columnname, int length){
		Integer i = getIncrementPK(tablename, columnname);
		if(i == null) return null;
		String pkid = lpad(i+"",length,"0");
		return pkid;
	}
	
	/**
	 * alterColumnType:(修改列的数据类型). <br/>
	 *
	 * @param tableName
	 * @param column
	 * @param dataStruct
	 * @return
	 */
	public static boolean alterColumnType(String tableName,String column,String dataStruct){
		// Counts non-null values in the column. If there are any, the data moves through a
		// temporary column: add tempclm with the new type, copy, drop the original and rename. A
		// failure after the drop leaves the data only in tempclm.
		String sqlnum = "select count("+column+") from "+tableName;
		int n = getJdbcTemplate().queryForInt(sqlnum);
		if(n>0){
			alterTable(tableName,"tempclm",dataStruct);
			String sql = "UPDATE " + tableName + " SET tempclm = " + column;
			String sql2 = "ALTER TABLE " + tableName + "  DROP COLUMN " + column;
			String sql3 = "ALTER TABLE " + tableName + " RENAME COLUMN tempclm TO  " 
			+ column;
			try {
				getJdbcTemplate().execute(sql);
				getJdbcTemplate().execute(sql2);
				getJdbcTemplate().execute(sql3);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}else{
			// Used when the column holds no non-null values, so the type is changed in place.
			String sql = "ALTER TABLE " + tableName + " MODIFY "
			+ column + " " + dataStruct;
			try {
				getJdbcTemplate().execute(sql);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}
	
	/**
	 * 序列号没有达到N位的时候,在序列号前加replace补全N位。
	 *
	 * @param s 序列号
	 * @param n 位数
	 * @param replace 补位字符
	 * @return
	 */
	private static String lpad(String s, int n,String replace) {
		// Strings already n or more characters long come back unchanged, so 123 padded to length 2
		// stays "123".
		while (s.length() < n) {
			s = replace + s;
		}
		return s;
	}
	
	/**
	 * 
	 * getUUID:(获取UUID). <br/>
	 *
	 * @return
	 */
	public static String getUUID(){
		// Drops the hyphens at positions 8, 13, 18 and 23 of the 36-character UUID form, leaving
		// 32 hex characters.
		String s = UUID.randomUUID().toString();
		return new StringBuilder()
        .append(s.substring(0, 8))
        .append(s.substring(9, 13))
        .append(s.substring(14, 18))
        .append(s.substring(19, 23))
        .append(s.substring(24))
        .toString();
	}
}
