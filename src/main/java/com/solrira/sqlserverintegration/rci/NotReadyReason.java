/*
 * Reports per-agent totals for ready, break, lunch, back-office and training time, plus an
 * occupancy percentage, from the RCI_DMETL voice tables for a time range. getDataDay reads the
 * non-aggregated tables and yields one row per agent for the whole range. getDataMonth reads the
 * day tables and yields one row per agent and BEGIN_TIME. Both open a new connection, bind the two
 * bounds, map columns through the caller's ordering and close the connection in finally, logging
 * any error and returning what was collected.
 */
package com.solrira.sqlserverintegration.rci;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NotReadyReason {
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(NotReadyReason.class);
	
	static final String connectionUrl = "jdbc:sqlserver://127.0.0.1:61499;databaseName=RCI_DMETL;user=DB_USER;password=DB_PASSWORD";
	
    /**
     * Seven slots per row; ordering supplies 1-based indices among agentName 1, the five time sums
     * 2 to 6 and occupancy 7.
     */
    public static List<Object[]> getDataDay(
    		String start, 
    		String end, 
    		List<Integer> ordering){
    	
    	List<Object[]> result = new ArrayList<Object[]>();
    	Connection conn = null;
    	ResultSet res = null;
    	int numCol=7;
    	
    	// Grouped by agent only, so each sum covers every interval whose BEGIN_TIME lies in
    	// [start, end), and with no ORDER BY the row order is whatever the server returns.
    	// Occupancy is talk time over login time times 100, to one decimal: 1800 talk and 7200
    	// login give 25.0. A zero login total yields 0 instead of dividing by zero, and sums too
    	// large for DECIMAL(10,2) raise an error that is logged.
    	String query = "SELECT \r\n" + 
    			"     b.presentation_name AS agentName, \r\n" + 
    			"	SUM(a.A_TOT_READY_TIME) AS readyTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_BREAK) AS breakTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_LUNCH) AS lunchTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_BOFFICE) AS backofficeTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_TRAIN) AS trainingTime, \r\n" + 
    			"	CASE WHEN SUM(a.A_TOT_TIME_LOGIN) != 0 THEN CAST(CAST(SUM(a.A_TOT_TALK_TIME) AS DECIMAL (10,2))/CAST((SUM(a.A_TOT_TIME_LOGIN)) AS DECIMAL (10,2))*100 AS DECIMAL (10,1)) else 0 end AS occupancy \r\n" + 
    			"FROM \r\n" + 
    			"	[RCI_DMETL].[dbo].R_A_I_VOICE_NO_AGG a , \r\n" + 
    			"	[RCI_DMETL].[dbo].O_A_I_VOICE_NO_AGG b, \r\n" + 
    			"	[RCI_DMETL].[dbo].T_A_I_VOICE_NO_AGG c \r\n" + 
    			"WHERE \r\n" + 
    			"	a.object_id = b.object_id \r\n" + 
    			"	AND a.TIME_KEY = c.TIME_KEY \r\n" + 
    			"	AND c.BEGIN_TIME >= ? \r\n" + 
    			"	AND c.BEGIN_TIME < ? \r\n" + 
    			"GROUP BY \r\n" + 
    			"     b.presentation_name;";
    			
    	   try {
    			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    			conn = DriverManager.getConnection(connectionUrl);

    			try(PreparedStatement s = conn.prepareStatement(query)){
	    			//Setting the parameters of the query
	    			s.setString(1, start);
	    			s.setString(2, end);
	    			
	    			res = s.executeQuery();
	    			while (res.next()) {
	    				Object[] elem = new Object[numCol];
	    				for(int i=0; i<numCol; i++) {
	    					elem[i]=res.getObject(ordering.get(i));
	    				}
	    				
	    				result.add(elem);
	    			}
    			}catch(Exception e) {
    	    		LOGGER.error("Error query - "+e.getMessage());
    	    	}  		    	
    	    }
    	    catch (ClassNotFoundException | SQLException e) {
    	    	LOGGER.error("Error connection - "+e.getMessage());
    	    }
    	    finally {
    	    	if(conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						LOGGER.error("Error closing connection - "+e.getMessage());
					}
    	    	}
    	    }
		return result;
    }
    
    /**
     * Eight slots per row, from timeref 1, agentName 2, the five sums 3 to 7 and occupancy 8: one
     * row per agent and BEGIN_TIME, newest first.
     */
    public static List<Object[]> getDataMonth(
    		String start, 
    		String end, 
    		List<Integer> ordering){
    	
    	List<Object[]> result = new ArrayList<Object[]>();
    	Connection conn = null;
    	ResultSet res = null;
    	int numCol=8;
    	
    	// Same measures and occupancy rule as getDataDay, but read from the day tables and also
    	// grouped by BEGIN_TIME, so each distinct BEGIN_TIME in the range gets its own row per
    	// agent.
    	String query = "SELECT \r\n" +
    			"     c.BEGIN_TIME AS timeref, \r\n" + 
    			"     b.presentation_name AS agentName, \r\n" + 
    			"	SUM(a.A_TOT_READY_TIME) AS readyTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_BREAK) AS breakTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_LUNCH) AS lunchTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_BOFFICE) AS backofficeTime, \r\n" + 
    			"	SUM(a.A_TOT_TIME_TRAIN) AS trainingTime, \r\n" + 
    			"	CASE WHEN SUM(a.A_TOT_TIME_LOGIN) != 0 THEN CAST(CAST(SUM(a.A_TOT_TALK_TIME) AS DECIMAL (10,2))/CAST((SUM(a.A_TOT_TIME_LOGIN)) AS DECIMAL (10,2))*100 AS DECIMAL (10,1)) else 0 end AS occupancy \r\n" + 
    			"FROM \r\n" + 
    			"	[RCI_DMETL].[dbo].R_A_I_VOICE_DAY a , \r\n" + 
    			"	[RCI_DMETL].[dbo].O_A_I_VOICE_DAY b, \r\n" + 
    			"	[RCI_DMETL].[dbo].T_A_I_VOICE_DAY c \r\n" + 
    			"WHERE \r\n" + 
    			"	a.object_id = b.object_id \r\n" + 
    			"	AND a.TIME_KEY = c.TIME_KEY \r\n" + 
    			"	AND c.BEGIN_TIME >= ? \r\n" + 
    			"	AND c.BEGIN_TIME < ? \r\n" + 
    			"GROUP BY \r\n" + 
    			"     b.presentation_name, \r\n" + 
    			"     c.BEGIN_TIME \r\n" + 
    			"ORDER BY \r\n" + 
    			"	c.BEGIN_TIME DESC";
    	
    	   try {
    			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    			conn = DriverManager.getConnection(connectionUrl);

    			try(PreparedStatement s = conn.prepareStatement(query)){
	    			//Setting the parameters of the query
	    			s.setString(1, start);
	    			s.setString(2, end);
	    			
	    			res = s.executeQuery();
	    			while (res.next()) {
	    				Object[] elem = new Object[numCol];
	    				// getObject is 1-based, so an ordering value of 0 or above 8 throws
	    				// SQLException, which the inner catch logs.
	    				for(int i=0; i<numCol; i++) {
	    					elem[i]=res.getObject(ordering.get(i));
	    				}
	    				
	    				result.add(elem);
	    			}
    			}catch(Exception e) {
    	    		LOGGER.error("Error query - "+e.getMessage());
    	    	}  		    	
    	    }
    	    catch (ClassNotFoundException | SQLException e) {
    	    	LOGGER.error("Error connection - "+e.getMessage());
    	    }
    	    finally {
    	    	if(conn != null) {
					try {
						conn.close();
					} catch (SQLException e) {
						LOGGER.error("Error closing connection - "+e.getMessage());
					}
    	    	}
    	    }
		return result;
    }
}
