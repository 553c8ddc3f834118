/*
 * Reads agent login data from the RCI_DMETL database for a time range: getDataDay pairs raw login
 * and logout events into sessions, and getDataMonth sums daily login time per agent. Both methods
 * take the same path: open a new connection, bind start and end as strings, copy each row into an
 * Object array through the caller's column ordering, and close the connection in finally. Errors
 * are logged, never thrown, so callers get an empty or partial list.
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

public class LoginDetails {
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(LoginDetails.class);
	
	/**
	 * Shared by both methods; each call opens its own connection with it.
	 */
	static final String connectionUrl = "jdbc:sqlserver://127.0.0.1:61499;databaseName=RCI_DMETL;user=DB_USER;password=DB_PASSWORD";
	
    /**
     * Returns four slots per row, taken from result columns ordering.get(0..3), which must be
     * 1-based indices among name 1, start 2, logout 3 and duration 4. A shorter list throws inside
     * the loop; the error is logged and only the rows already copied are returned.
     */
    public static List<Object[]> getDataDay(
    		String start, 
    		String end, 
    		List<Integer> ordering){
    	
    	List<Object[]> result = new ArrayList<Object[]>();
    	Connection conn = null;
    	ResultSet res = null;
    	int numCol=4;
    	
    	// Login rows (status 1) and logout rows (status 0) of the same agent are paired when their
    	// dates, formatted by style 111 as yyyy/mm/dd, match. A logout earlier than its login
    	// becomes NULL and is dropped by the outer filter, and GROUP BY removes duplicate pairs.
    	// id1 numbers each pair among those sharing its agent and login, id2 among those sharing
    	// its agent and logout, and only pairs with id1 not above id2 are kept. Duration subtracts
    	// the datetimes and formats them with style 8, so a 09:00:00 login and a 17:30:15 logout
    	// give '08:30:15'.
    	String query = "select \r\n" + 
    			"	name, \r\n" + 
    			"	start, \r\n" + 
    			"	logout, \r\n" +
    			"	CONVERT(VARCHAR(8), logout- start, 8) as duration \r\n" + 
    			"from \r\n" + 
    			"	( \r\n" + 
    			"	select \r\n" + 
    			"		a.name, \r\n" + 
    			"		a.id, \r\n" + 
    			"		a.start, \r\n" + 
    			"		a.logout , \r\n" + 
    			"		ROW_NUMBER() OVER(PARTITION BY id, \r\n" + 
    			"		start \r\n" + 
    			"	ORDER BY \r\n" + 
    			"		start ) as id1 , \r\n" + 
    			"		ROW_NUMBER() OVER(PARTITION BY id, \r\n" + 
    			"		logout \r\n" + 
    			"	ORDER BY \r\n" + 
    			"		logout ) as id2 \r\n" + 
    			"	from \r\n" + 
    			"		( \r\n" + 
    			"		select \r\n" + 
    			"			a.presentation_name as name , \r\n" + 
    			"			a.agentdbid as id , \r\n" + 
    			"			b.starttime as start , \r\n" + 
    			"			CASe \r\n" + 
    			"			WHEN a.endtime < b.starttime THEN NULL \r\n" + 
    			"			ELSE a.endtime END as logout \r\n" + 
    			"		from \r\n" + 
    			"			( \r\n" + 
    			"			select \r\n" + 
    			"				presentation_name, \r\n" + 
    			"				agentdbid, \r\n" + 
    			"				dbo.convert_unixtolocaltime(time) as endtime, \r\n" + 
    			"				CONVERT(VARCHAR(10), \r\n" + 
    			"				dbo.convert_unixtolocaltime(time), \r\n" + 
    			"				111) as date_logout \r\n" + 
    			"			FROM \r\n" + 
    			"				login a , \r\n" + 
    			"				object e \r\n" + 
    			"			where \r\n" + 
    			"				status = 0 \r\n" + 
    			"				and e.confserver_obj_id = a.agentdbid ) a , \r\n" + 
    			"			( \r\n" + 
    			"			select \r\n" + 
    			"				presentation_name, \r\n" + 
    			"				agentdbid, \r\n" + 
    			"				dbo.convert_unixtolocaltime(time) as starttime, \r\n" + 
    			"				CONVERT(VARCHAR(10), \r\n" + 
    			"				dbo.convert_unixtolocaltime(time), \r\n" + 
    			"				111) as date_login \r\n" + 
    			"			FROM \r\n" + 
    			"				login a , \r\n" + 
    			"				object e \r\n" + 
    			"			where \r\n" + 
    			"				status = 1 \r\n" + 
    			"				and e.confserver_obj_id = a.agentdbid ) b \r\n" + 
    			"		where \r\n" + 
    			"			a.agentdbid = b.agentdbid \r\n" + 
    			"			and date_login = date_logout \r\n" + 
    			"		group by \r\n" + 
    			"			a.presentation_name, \r\n" + 
    			"			a.agentdbid, \r\n" + 
    			"			a.endtime, \r\n" + 
    			"			b.starttime ) a ) a \r\n" + 
    			"where \r\n" + 
    			"	logout is not null \r\n" + 
    			"	and id1 <= id2 \r\n" + 
    			"	and start >= ? \r\n" + 
    			"	and logout < ?";
    			
    	   try {
    			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    			conn = DriverManager.getConnection(connectionUrl);

    			try(PreparedStatement s = conn.prepareStatement(query)){
	    			//Setting the parameters of the query
	    			s.setString(1, start);
	    			// SQL Server converts the bound strings to compare them with start and logout,
	    			// so a session must begin at or after start and end before end.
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
		// Returned even after a logged failure, so an empty list can mean either no sessions or an
		// error.
		return result;
    }
    
    /**
     * Three slots per row from the day-level tables, mapped through ordering from timeref 1,
     * agentName 2 and loginTime 3: summed A_TOT_TIME_LOGIN per agent and BEGIN_TIME in [start,
     * end), newest first.
     */
    public static List<Object[]> getDataMonth(
    		String start, 
    		String end, 
    		List<Integer> ordering){
    	
    	List<Object[]> result = new ArrayList<Object[]>();
    	Connection conn = null;
    	ResultSet res = null;
    	int numCol=3;
    	
    	String query = "SELECT \r\n" + 
    			"     c.BEGIN_TIME AS timeref, \r\n" + 
    			"     b.presentation_name AS agentName, \r\n" + 
    			"	SUM(a.A_TOT_TIME_LOGIN) AS loginTime \r\n" + 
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
