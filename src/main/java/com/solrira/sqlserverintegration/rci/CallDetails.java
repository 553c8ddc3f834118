/*
 * Runs one fixed SQL Server query over call interactions between two timestamps and returns each
 * row as an Object array whose slots the caller fills by naming result columns. getDataDay opens a
 * new connection per call, binds the two bounds, copies the rows and closes the connection in
 * finally. Any failure is logged rather than thrown, so the caller gets whatever rows were copied
 * before it, often an empty list.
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

public class CallDetails {
	
	/**
	 * Logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger(CallDetails.class);
	
	/**
	 * JDBC URL with database and login; every getDataDay call opens its own connection with it,
	 * with no pooling.
	 */
	static final String connectionUrl = "jdbc:sqlserver://127.0.0.1:61499;databaseName=RCI_UCS;user=DB_USER;password=DB_PASSWORD";
	
    /**
     * ordering must hold at least nine 1-based column indices: slot i gets column ordering.get(i),
     * so with 1,2,4,5,8,6,7,3,9 slot 2 holds column 4, StrAttribute1, and slot 7 holds column 3,
     * the outcome.
     */
    public static List<Object[]> getDataDay(
    		String start, 
    		String end, 
    		List<Integer> ordering){
    	
    	List<Object[]> result = new ArrayList<Object[]>();
    	Connection conn = null;
    	ResultSet res = null;
    	int numCol=9;
    	
    	// Nine columns in order: start, end, outcome (Subject, or 'Answered' when it is null),
    	// StrAttribute1, StrAttribute3, seconds between attributes 7 and 8, seconds between
    	// attributes 8 and 9, StrAttribute5, StrAttribute6. An abandoned call ends at attribute 8
    	// without a StrAttribute5 or at attribute 9 with one; otherwise enddate is shifted by
    	// fuso, the server's local-minus-UTC hour gap. The WHERE clause filters the subquery's raw
    	// startdate and enddate, since SELECT aliases are not visible there.
    	String query = "SELECT \r\n"
    			+ "	CONVERT(VARCHAR(20), rci_dmetl.dbo.convert_unixtolocaltime(strattribute7), 120) as StartDate1, \r\n"
    			+ "	CASE WHEN subject = 'Abandoned' AND StrAttribute5 IS NULL THEN  \r\n"
    			+ "         CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute8), 120) \r\n"
    			+ "	ELSE CASE WHEN subject = 'Abandoned' AND StrAttribute5 IS NOT NULL THEN  \r\n"
    			+ "         CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute9), 120) \r\n"
    			+ "	ELSE  \r\n"
    			+ "         DATEADD(hour, fuso, enddate) \r\n"
    			+ "     END END AS EndDate, \r\n"
    			+ "	CASE WHEN Subject IS NULL THEN  \r\n"
    			+ "         'Answered' \r\n"
    			+ "	ELSE  \r\n"
    			+ "         subject \r\n"
    			+ "     END AS 'Esito', \r\n"
    			+ "	[StrAttribute1] as 'Numero Chiamante', \r\n"
    			+ "	[StrAttribute3] as 'Numero Chiamato', \r\n"
    			+ "	DATEDIFF(second, CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute7), 120), CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute8), 120)) as 'Durata in IVR', \r\n"
    			+ "	DATEDIFF(second, CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute8), 120), CONVERT(VARCHAR, rci_dmetl.dbo.convert_unixtolocaltime(strattribute9), 120)) as 'Durata in Coda', \r\n"
    			+ "	[StrAttribute5] as 'VQ', \r\n"
    			+ "	[StrAttribute6] as 'Agente' \r\n"
    			+ "FROM   (     \r\n"
    			+ "         SELECT  \r\n"
    			+ "         datediff(hh, getutcdate(), getdate()) as fuso, \r\n"
    			+ "         a.* \r\n"
    			+ "         FROM  \r\n"
    			+ "         [RCI_UCS].[dbo].[Interaction] a      \r\n"
    			+ "         ) a \r\n"
    			+ "WHERE  \r\n"
    			+ "	    startdate >= ? \r\n"
    			+ "     AND EndDate < ? \r\n"
    			+ "ORDER BY \r\n"
    			+ "	startdate desc";
    			
    	   try {
    			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    			conn = DriverManager.getConnection(connectionUrl);

    			try(PreparedStatement s = conn.prepareStatement(query)){
	    			//Setting the parameters of the query
	    			s.setString(1, start);
	    			s.setString(2, end);
	    			
	    			// Closing the statement at the end of the try block also closes this result
	    			// set.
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
