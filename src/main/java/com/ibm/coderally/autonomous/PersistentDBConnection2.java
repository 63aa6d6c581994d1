package com.ibm.coderally.autonomous;

import com.ibm.db2.jcc.DB2SimpleDataSource;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.util.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Uses the SQLDB service found in the VCAP_SERVICES environment variable to
 * access a SQL Database. This class creates and accesses the RACEINFO table,
 * which holds one row of race information per autonomous agent and scheduled race.
 * The table is structured like this:
 * RACEINFO
 * 		AUTO_AGENT_UUID : String (primary key, with SCHED_RACE_UUID)
 * 		SCHED_RACE_UUID : String
 * 		STATUS (pending or finished) : String
 * 		RACE_TIME : int
 * 		PLACE : int
 * 		RACE_ID : int
 * 		SERVER_URL : String
 * 		MISC_INFO (empty string if not needed) : String
 * 		TRACK : String
 * 		AGENT_NAME : String
 * 		USER_ID : int
 */
public class PersistentDBConnection2 {
	/**
	 * Container for all info you would want to put in or read out of the database.
	 */
	public static class PersistentRaceInfo {

		/** UUID for the Autonomous agent. */
		String autoAgentUuid;

		/** Whether we are still running the race, or the race is over. */
		String status;

		/** UUID for the code rally "race" for the scheduling server. */
		String schedRaceUuid;

		/** Id for the code rally "race". -1 if we do not have that info yet. */
		int raceId = -1;

		/** Race status if pending. */
		public static final String STATUS_PENDING = "pending";

		/** Race status if finished. */
		public static final String STATUS_FINISHED = "finished";


		/** -1 means we have not gotten the race time yet. */
		public int getRaceTime() {
			// The database can return 0 for a missing or NULL value. Any value of 0 or below is
			// therefore reported as -1.
			if(raceTime <= 0) return -1;
			return raceTime;
		}

		/** This is here so the table can store the race time if we find it. */
		public void setRaceTime(int raceTime) {
			this.raceTime = raceTime;
		}

		/** Race time, -1 if we have not gotten it yet. */
		int raceTime=-1;

		/** This is here so the table can store the place if we find it.  */
		public void setPlace(int place) {
			this.place = place;
		}

		public int getPlace() {
			if(place <= 0) return -1;
			return place;
		}

		/** Finishing place, -1 if not available. */
		int place = -1;

		/** Extra information, "" if we don't need to use it. */
		String miscInfo = null;

		/** The url of the code rally server used for the race. */
		String serverUrl = null;

		/** The track's name. */
		String track = null;

		/** The name of the agent. */
		String agentName = null;

		/** The user id of the person using the agent. */
		int userId;


		/**
		 * @param autoAgentUuid UUID for the Autonomous agent.
		 * @param schedRaceUuid UUID for the code rally "race" for the scheduling server.
		 * @param status Whether we are still running the race, or the race is over.
		 */
		public PersistentRaceInfo(String autoAgentUuid, String schedRaceUuid,
				String status, String serverUrl, String track) {
			// Both UUIDs are stored in lower case so they match the lower-cased values the table
			// is written and queried with. A null UUID throws here.
			this.autoAgentUuid = autoAgentUuid.toLowerCase();
			this.status = status;
			this.schedRaceUuid = schedRaceUuid.toLowerCase();
			this.serverUrl = serverUrl;
			this.track = track;
		}

		/**
		 * @return Whether we are still running the race, or the race is over.
		 */
		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			// A status set here is normalised by trimming and lower-casing. A status passed to the
			// constructor is stored as given.
			this.status = status.trim().toLowerCase();
		}

		public String getMiscInfo() {
			// Null or whitespace-only misc info is reported as "". That "" is what gets written
			// back to MISC_INFO.
			if(miscInfo == null || miscInfo.trim().length() == 0) return "";
			return miscInfo;
		}

		public void setMiscInfo(String miscInfo) {
			this.miscInfo = miscInfo;
		}

		/** UUID for the Autonomous agent, in lower case. */
		public String getAutoAgentUuid() {
			return autoAgentUuid.toLowerCase();
		}

		/** UUID for the code rally "race" for the scheduling server, in lower case. */
		public String getSchedRaceUuid() {
			return schedRaceUuid.toLowerCase();
		}

		/** Sets the race id. -1 if we do not have that info yet. */
		public void setRaceId(int raceId) {
			this.raceId = raceId;
		}

		/** Gets the race id. -1 if we do not have that info yet. */
		public int getRaceId() {
			return raceId;
		}

		/** Which server url code rally is running on. */
		public String getServerUrl() {
			return serverUrl;
		}

		/** The track name that code rally is using. */
		public String getTrack() {
			return track;
		}

		/** Name of the agent we are running. */
		public void setAgentName(String agentName) {
			this.agentName = agentName;
		}

		/** Name of the agent we are running. Can be blank, if we don't have it recorded. */
		public String getAgentName() {
			return agentName;
		}

		/** Sets the userID of the authenticated user we are running this as. */
		public void setUserId(int id) {
			userId = id;
		}

		/** Gets the userID of the authenticated user whose agent we are running. */
		public int getUserId() {
			return userId;
		}

		@Override
		public String toString() {
			return "[" + autoAgentUuid + " " + schedRaceUuid + "] status: " + status
				+ " racetime:" + raceTime + " raceid: " + raceId + " place: "
				+ place + "track: " + track + " misc:" + miscInfo;
		}
	}  // public static class PersistentRaceInfo

	/** Debug output. */
	private static final boolean DEBUG = false;
	/** Debug output. */
	private static void debugOut(String str) {
		if(DEBUG) {
			System.out.println(str);
		}
	}

	private String databaseHost;
	private int port = -1;
	private String databaseName;
	private String user;
	private String password;
	private String url;


	/**
	 * This map is static, so every instance shares it. Each distinct set of credentials tries to
	 * create the table at most once per JVM.
	 */
	private static HashMap<String,Boolean> schemaCreated = new HashMap<String,Boolean>();


	private static final String RACEINFO = "RACEINFO";
	private static final String FULL_TABLE = "RACEINFO";

	private Connection connection;


	Object lock = new Object();


	/**
	 * Parses the VCAP services environment variable for the database
	 * connection URL, username, and credentials.
	 */
	private boolean processVCAP() {
		String VCAP_SERVICES = System.getenv("VCAP_SERVICES");
		debugOut("VCAP_SERVICES content: " + VCAP_SERVICES);

		// An unset variable, or an empty JSON object, means no bound services. The method returns
		// false, and the caller skips connecting.
		if ((VCAP_SERVICES == null) || VCAP_SERVICES.equals("{}")) {
			debugOut("VCAP_SERVICES is null");
			return false;
		}

		BasicDBObject obj = (BasicDBObject) JSON.parse(VCAP_SERVICES);
		String thekey = null;
		Set<String> keys = obj.keySet();
		debugOut("Searching through VCAP keys");
		for (String eachkey : keys) {
			debugOut("Key is: " + eachkey);
			// Any service name containing "sqldb" in any case matches. If several match, the last
			// one iterated wins.
			if (eachkey.toLowerCase().contains("sqldb")) {
				thekey = eachkey;
			}
		}
		if(thekey == null) {
			// No database service found
			debugOut("Cannot find any SQLDB service in the VCAP; exiting");
			return false;
		}
		BasicDBList list = (BasicDBList) obj.get(thekey);
		// The first instance bound for that service type is used, along with its credentials
		// object.
		obj = (BasicDBObject) list.get("0");
		debugOut("Service found: " + obj.get("name"));
		obj = (BasicDBObject) obj.get("credentials");
		databaseHost = (String) obj.get("host");
		databaseName = (String) obj.get("db");
		// The port must be a JSON integer. A missing port makes the unboxing throw.
		port = (Integer)obj.get("port");
		user = (String) obj.get("username");
		password = (String) obj.get("password");
		url = (String) obj.get("jdbcurl");

		debugOut("");
		debugOut("database host: " + databaseHost);
		debugOut("database port: " + port);
		debugOut("database name: " + databaseName);
		debugOut("username: " + user);
		debugOut("password: " + password);
		debugOut("url: " + url);
		return true;
	}


	private static void executeStatement(Statement statement, String str, int[] errorCodeDontCare) throws SQLException {
		try {
			debugOut("Executing: " + str);
			statement.executeUpdate(str);
			debugOut("- complete.");
			System.out.flush();
		} catch(SQLException e) {
			boolean okay = false;
			// The SQL error codes listed in errorCodeDontCare are treated as success. Any other
			// code is rethrown.
			if(errorCodeDontCare != null) {
				for(int code : errorCodeDontCare) {
					if(code == e.getErrorCode()) {
						okay = true;
						break;
					}
				}
			}
			if(!okay) {
				debugOut("- failed.");
				System.out.flush();
				throw e;
			} else {
				debugOut("- complete.");
			}
		}
	}

	private void createTableIfNeeded(boolean checkConnection) {
		if(checkConnection) {
			assertActiveConnection();
		}
		// Without a connection there is no table to create, and nothing is marked as created.
		if(connection == null) return;

		// The cache key joins all the connection settings, so a change to any of them triggers a
		// fresh table check.
		String key = user + "|" + password + "|" + url + "|" + databaseHost + "|" + databaseName;

		Statement stmt = null;
		synchronized(schemaCreated) {
			Boolean created = schemaCreated.get(key);
			if(created != null && created == true) {
				// No need to check the schema again
				return;
			}

			// The key is marked as created before the CREATE runs. A failed attempt is therefore
			// not retried for the same settings.
			schemaCreated.put(key,true);
		}


			try {
				stmt = connection.createStatement();
				String[] FIELDS = new String[] {
						"CREATE TABLE " + RACEINFO + " ",
						"( ",
						"AUTO_AGENT_UUID VARCHAR(64) NOT NULL, ",
						"SCHED_RACE_UUID VARCHAR(64) NOT NULL, ",
						"STATUS VARCHAR(16) NOT NULL, ",
						"RACE_TIME INTEGER, ",
						"PLACE INTEGER, ",
						"RACE_ID INTEGER, ",
						"SERVER_URL VARCHAR(512), ",
						"MISC_INFO VARCHAR(1024), ",
						"TRACK VARCHAR(64), ",
						"AGENT_NAME VARCHAR(128), ",
						"USER_ID INTEGER, ",
						"PRIMARY KEY (AUTO_AGENT_UUID, SCHED_RACE_UUID) ",
						") ORGANIZE BY ROW"
				};

				String sqlStatement = arrayToString(FIELDS);
				// -601: the table already exists
				int[] ERROR_DONT_CARE = {-601};
				executeStatement(stmt, sqlStatement, ERROR_DONT_CARE);
				connection.commit();
			} catch (SQLException e) {
				// -601 is already accepted by executeStatement. This check keeps any other path
				// that reaches here with -601 from being printed.
				if(e.getErrorCode() != -601) {
					debugOut("Error creating table: " + e);
					e.printStackTrace();
				}
				return;
			} finally {
				closeStatement(stmt);
			}


	}



	private static String arrayToString(String[] arr) {
		StringBuilder sb = new StringBuilder();
		for(String str : arr) {
			sb.append(str);
		}
		return sb.toString();
	}

	/** IMPORTANT: Needs to get sorted when displaying (get latest race first). */
	public List<PersistentRaceInfo> getFromTable(String autoUuidParam, String schedRaceUuidParam) {
		assertActiveConnection();
		String whereSubtext = "";
		// A null filter is omitted from the WHERE clause. Passing two nulls returns every row.
		if(autoUuidParam != null || schedRaceUuidParam != null) {
			whereSubtext = " WHERE ";
			if(autoUuidParam != null) {
				whereSubtext += "AUTO_AGENT_UUID=?";
				if(schedRaceUuidParam != null) {
					whereSubtext += " AND ";
				}
			}
			if(schedRaceUuidParam != null) {
				whereSubtext += "SCHED_RACE_UUID=?";
			}
		}
		List<PersistentRaceInfo> result = new ArrayList<PersistentRaceInfo>();

		PreparedStatement stmt = null;

		String[] FIELDS = new String[] {
				"SELECT ",
				"AUTO_AGENT_UUID, ",
				"SCHED_RACE_UUID, ",
				"STATUS, ",
				"RACE_TIME, ",
				"PLACE, ",
				"RACE_ID, ",
				"MISC_INFO, ",
				"SERVER_URL, ",
				"TRACK, ",
				"AGENT_NAME, ",
				"USER_ID ",
				"FROM RACEINFO",
				whereSubtext
		};
		synchronized(lock) {
			try {
				// This check sits inside the lock so it sees the connection that initConnection
				// last published. If there is none, an empty list is returned instead of failing.
				if(connectionMissing()) {
					return result;
				}

				String sqlStatement = arrayToString(FIELDS);

				stmt = connection.prepareStatement(sqlStatement);
				int paramIndex = 1;
				// Parameters are bound in the same order the WHERE clause was built, so the index
				// tracks only the filters actually present.
				if(autoUuidParam != null) {
					// Filters are trimmed and lower-cased to match the lower-case UUIDs stored by
					// createNewEntryInTable.
					stmt.setString(paramIndex++, autoUuidParam.trim().toLowerCase());
				}
				if(schedRaceUuidParam != null) {
					stmt.setString(paramIndex, schedRaceUuidParam.trim().toLowerCase());
				}

				debugOut("Executing: " + sqlStatement);
				ResultSet rs = stmt.executeQuery();
				debugOut("- complete.");

				while(rs.next() == true) {
					String autoAgentUuid = rs.getString(1);
					String schedRaceUuid = rs.getString(2);
					String status = rs.getString(3);
					int raceTime = rs.getInt(4);
					int place = rs.getInt(5);
					int raceId = rs.getInt(6);
					String miscInfo = rs.getString(7);
					String serverUrl = rs.getString(8);
					String track = rs.getString(9);
					String agentName = rs.getString(10);
					int userId = rs.getInt(11);
					PersistentRaceInfo raceInfo = new PersistentRaceInfo(autoAgentUuid, schedRaceUuid, status, serverUrl, track);
					// Non-positive numeric columns, including 0 from SQL NULL, are normalised to
					// the -1 "unknown" marker.
					if(raceTime <= 0) raceTime = -1;
					if(place <= 0) place = -1;
					if(miscInfo == null || miscInfo.trim().length() == 0) miscInfo = "";
					if(raceId <= 0) raceId = -1;
					raceInfo.setRaceTime(raceTime);
					raceInfo.setPlace(place);
					raceInfo.setMiscInfo(miscInfo);
					raceInfo.setRaceId(raceId);
					raceInfo.setAgentName(agentName);
					raceInfo.setUserId(userId);
					result.add(raceInfo);
				}
				rs.close();
				return result;
			} catch (SQLException e) {
				e.printStackTrace();
				return result;
			} finally {
				closeStatement(stmt);
			}
		}
	}



	/**
	 * Writes all the fields of the PersistentRaceInfo object to the row
	 * identified by its autoagent UUID and schedrace UUID. */

	public void updateRaceInfoInTable(PersistentRaceInfo raceInfo) {
		assertActiveConnection();
		PreparedStatement stmt = null;

		String[] FIELDS = new String[] {
				"UPDATE " + FULL_TABLE + " SET ",
				"STATUS = ?, ",
				"RACE_TIME = ?, ",
				"PLACE = ?, ",
				"RACE_ID = ?, ",
				"MISC_INFO = ?, ",
				"SERVER_URL = ?, ",
				"TRACK = ?, ",
				"AGENT_NAME = ?, ",
				"USER_ID = ? ",
				"WHERE AUTO_AGENT_UUID = ? AND SCHED_RACE_UUID = ?"
		};

		synchronized(lock) {

			try {
				if(connectionMissing()) {
					return;
				}
				String sqlStatement = arrayToString(FIELDS);
				stmt = connection.prepareStatement(sqlStatement);
				stmt.setString(1,raceInfo.getStatus());
				// The getters turn non-positive times, places and missing misc info back into -1
				// and "", so the stored values stay consistent.
				stmt.setInt(2,raceInfo.getRaceTime());
				stmt.setInt(3,raceInfo.getPlace());
				stmt.setInt(4,raceInfo.getRaceId());
				stmt.setString(5,raceInfo.getMiscInfo());
				stmt.setString(6,raceInfo.getServerUrl());
				stmt.setString(7,raceInfo.getTrack());
				stmt.setString(8,raceInfo.getAgentName());
				stmt.setInt(9,raceInfo.getUserId());

				// The row is matched by both key columns. If no row matches, the update silently
				// changes nothing.
				stmt.setString(10,raceInfo.getAutoAgentUuid());
				stmt.setString(11,raceInfo.getSchedRaceUuid());
				debugOut("Executing: " + sqlStatement);
				stmt.executeUpdate();
				debugOut("- complete");
				// Auto-commit is off, so without this commit the update would never become
				// visible.
				connection.commit();
				if(stmt != null) stmt.clearBatch();
			} catch (SQLException e) {
				e.printStackTrace();
				rollback();
			} finally {
				closePrepStatement(stmt);
			}
		}

	}



	/** Creates a basic entry for this race session with no actual information filled out.
	 * Most of the information will be overwritten later.
	 * @param schedRaceUuid The unique identifier for this race session. */
	public void createNewEntryInTable(String autoAgentUuid, String schedRaceUuid, String serverUrl, String track) {
		assertActiveConnection();
		PreparedStatement stmt = null;

		String[] FIELDS = new String[] {
				"INSERT INTO "+ RACEINFO + " (",
				"AUTO_AGENT_UUID, ",
				"SCHED_RACE_UUID, ",
				"STATUS, ",
				"RACE_TIME, ",
				"PLACE, ",
				"RACE_ID, ",
				"MISC_INFO, ",
				"SERVER_URL, ",
				"TRACK, ",
				"AGENT_NAME, ",
				"USER_ID ",
				") ",
				"VALUES ( ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"?, ",
				"? ",
				")",
		};
		synchronized(lock) {
		try {
			if(connectionMissing()) {
				return;
			}
			String sqlStatement = arrayToString(FIELDS);
			stmt = connection.prepareStatement(sqlStatement);

			stmt.setString(1,autoAgentUuid.trim().toLowerCase());
			stmt.setString(2,schedRaceUuid.trim().toLowerCase());
			// A new row starts as pending, with -1 for every number and "" for misc info and agent
			// name. A duplicate key pair fails the insert, which is printed and rolled back.
			stmt.setString(3,PersistentRaceInfo.STATUS_PENDING);
			stmt.setInt(4,-1);
			stmt.setInt(5,-1);
			stmt.setInt(6,-1);
			stmt.setString(7,"");
			stmt.setString(8,serverUrl);
			stmt.setString(9,track);
			stmt.setString(10,"");
			stmt.setInt(11,-1);

			debugOut("Executing: " + sqlStatement);
			stmt.executeUpdate();

			connection.commit();
			debugOut("- complete.");
		} catch (SQLException e) {
			e.printStackTrace();
			rollback();
		} finally {
			closePrepStatement(stmt);
		}
		}

	}


	/** Checks that we have the connection open, and if it isn't, opens the
	connection.  */
	private void assertActiveConnection() {
		synchronized (lock) {
			try {
				// If isClosed itself fails, the connection state is unknown and a reconnect is
				// attempted in the catch.
				if(connection == null || connection.isClosed() == true) {
					initConnection();
				}
			} catch (SQLException e) {
				initConnection();
			}
			// Passing false avoids recursing back into this method from createTableIfNeeded.
			createTableIfNeeded(false);
		}
	}

	/** Initializes the connection to the database. */
	public void initConnection() {

		// If the connection is already established, do not re-establish it
		synchronized(lock) {
			try {
				// This early-return check releases the lock before connecting. Two callers may
				// therefore both connect, and the last one assigned wins.
				if(connection != null && connection.isClosed() == false) {
					return;
				}
			} catch(Exception e) {
				// Undetermined status. Leave room for reconnecting.
			}
		}

		// Without service credentials the connection stays null. Callers then return empty results
		// or write nothing.
		if(processVCAP() == false) {
			debugOut("Error connecting to database: Unable to process VCAP services environment variable.");
			return;
		}

		Connection con = null;
		try {
			debugOut("");

			debugOut("Connecting to the database");
			DB2SimpleDataSource dataSource = new DB2SimpleDataSource();
			dataSource.setServerName(databaseHost);
			dataSource.setPortNumber(port);
			dataSource.setDatabaseName(databaseName);
			dataSource.setUser(user);
			dataSource.setPassword(password);
			// Driver type 4 selects the pure-Java network driver, so no native client is needed.
			dataSource.setDriverType(4);

			con = dataSource.getConnection();
			debugOut("");

			// Auto-commit is turned off here. Every write method must call commit explicitly.
			con.setAutoCommit(false);

			synchronized (lock) {
				connection = con;
			}
		} catch(SQLException e) {
			debugOut("Error connecting to database");
			debugOut("SQL Exception: " + e);
			return;
		}
	}

	/** Does nothing; the connection is kept open. */
	public void closeConnection() {
	}

	/** Reports, and returns true, when there is no database connection to use. */
	private boolean connectionMissing() {
		if(connection == null) {
			System.err.println("Database not found or not initialized: the application may be restarting. ");
			return true;
		}
		return false;
	}

	/** Rolls back a failed write, so nothing of it stays pending on the connection. */
	private void rollback() {
		try {
			connection.rollback();
		} catch (SQLException e) {
			//Ignore.
		}
	}

	private static void closeStatement(Statement statement) {
		if(statement == null) return;
		try {
			statement.close();
		} catch (SQLException e) {
			//Ignore.
		}
	}

	private static void closePrepStatement(PreparedStatement prepStat) {
		if(prepStat == null) return;
		try {
			prepStat.close();
		} catch (SQLException e) {
			//Ignore.
		}
	}

}
