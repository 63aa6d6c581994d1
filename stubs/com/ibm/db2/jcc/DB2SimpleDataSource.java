/*
 * Stand-in for the DB2 JDBC driver's data source, which can't be had here: it hands the
 * connection on to PostgreSQL through its JDBC driver and speaks the little DB2 that
 * PersistentDBConnection2 relies on. It drops DB2's "ORGANIZE BY ROW" clause, reports an
 * existing table as DB2's error code -601, and lets a transaction go on after a failed
 * statement (autosave=always), as DB2 does.
 */
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.postgresql.ds.PGSimpleDataSource;
import org.postgresql.jdbc.AutoSave;

public class DB2SimpleDataSource extends PGSimpleDataSource {

	/** PostgreSQL's SQLState for a table that already exists. */
	private static final String DUPLICATE_TABLE = "42P07";

	/** DB2's error code for a table that already exists. */
	private static final int DB2_DUPLICATE_TABLE = -601;

	/** This stand-in is always a pure-Java network driver (type 4). */
	public void setDriverType(int driverType) {
	}

	@Override
	public Connection getConnection() throws SQLException {
		setAutosave(AutoSave.ALWAYS);
		return speakDB2(super.getConnection(), Connection.class);
	}

	/** Wraps a Connection, or the Statement that its createStatement() returns. */
	private static <T> T speakDB2(T target, Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (target instanceof Statement && args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = ((String) args[0]).replace(" ORGANIZE BY ROW", "");
			}
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement && method.getName().equals("createStatement")
						? speakDB2((Statement) result, Statement.class) : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof SQLException && DUPLICATE_TABLE.equals(((SQLException) cause).getSQLState())) {
					// Only a duplicate table gets a DB2 error code here; other errors keep
					// PostgreSQL's codes, unlike the DB2 driver.
					throw new SQLException(cause.getMessage(), DUPLICATE_TABLE, DB2_DUPLICATE_TABLE, cause);
				}
				throw cause;
			}
		}));
	}
}
