/*
 * Exercises the library's report calls end to end against SqlServerStandIn, a TDS listener on
 * loopback port 61499 that answers from an in-memory H2 database loaded from three SQL files. Rows
 * are compared as Arrays.toString strings, so column order, how nulls print and timestamp
 * formatting all count. Output of the root Log4j logger is captured in one shared StringWriter,
 * which each test that inspects it clears first. One test closes the shared listener and restarts
 * it on the same port, so tests run after it can still connect.
 */
package com.solrira.sqlserverintegration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.solrira.sqlserverintegration.client.RunClient;
import com.solrira.sqlserverintegration.rci.CallDetails;
import com.solrira.sqlserverintegration.rci.LoginDetails;
import com.solrira.sqlserverintegration.rci.NotReadyReason;

import sqlserver.SqlServerStandIn;

/**
 * Each job against the SQL Server stand-in from stubs/, on stubs/sample.sql and rows.sql, at
 * GMT+01:00 (set by the build).
 */
public class ReportsTest {

	/**
	 * Shared by every test and never cleared automatically, so an assertion on its content is only
	 * meaningful after resetting its buffer.
	 */
	private static final StringWriter LOG = new StringWriter();

	/**
	 * Not final because failuresAreLoggedAndGiveNoRows replaces it with a freshly started
	 * listener.
	 */
	private static ServerSocket server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), LOG));
		// Files run in the given order, so the schema exists before rows are inserted;
		// DB_CLOSE_DELAY=-1 in the H2 URL keeps the data after load's connection closes.
		SqlServerStandIn.load("stubs/schema.sql", "stubs/sample.sql", "src/test/resources/rows.sql");
		// Returns at once; accepting runs on its own thread, and each client gets another thread
		// with its own H2 connection.
		server = SqlServerStandIn.start(61499);
	}

	@AfterClass
	public static void stopStandIn() throws IOException {
		server.close();
	}

	/**
	 * Comparing whole lists checks count and order together; a row {"Mario Rossi", 3000,
	 * timestamp} renders as "[Mario Rossi, 3000, 2020-03-19 00:00:00.0]".
	 */
	private static void assertRows(List<Object[]> rows, String... expected) {
		String[] actual = new String[rows.size()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = Arrays.toString(rows.get(i));
		}
		assertEquals(Arrays.asList(expected), Arrays.asList(actual));
	}

	@Test
	public void runClientPrintsTheCallsOf18March() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer; the finally restores System.out even if
		// main throws.
		System.setOut(new PrintStream(out, true));
		try {
			RunClient.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		// The answered call ends at enddate plus the one hour of GMT+01:00; the abandoned one in
		// a VQ at its attribute 9.
		assertEquals(Arrays.asList(
				"2020-03-18 11:15:00 - 2020-03-18 11:16:45.0 - 3339876543 - 800100200 - VQ_Sales - 30 - 75 - Abandoned - null",
				"2020-03-18 10:00:00 - 2020-03-18 10:05:00.0 - 3331234567 - 800100200 - VQ_Sales - 40 - 30 - Answered - agent01"),
				Arrays.asList(out.toString().split("\\R")));
	}

	@Test
	public void callDetailsKeepsTheWindowNewestFirst() {
		assertRows(CallDetails.getDataDay("2020-03-20 00:00:00", "2020-03-21 00:00:00", Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9)),
				"[2020-03-20 09:00:00, 2020-03-20 09:01:10.0, Abandoned, 2, 9, 10, 60, VQ1, null]",
				"[2020-03-20 08:00:00, 2020-03-20 08:00:20.0, Abandoned, 1, 9, 20, null, null, null]");
	}

	@Test
	public void loginDetailsPairsALoginWithItsLogoutOfTheSameDay() {
		assertRows(LoginDetails.getDataDay("2020-03-18 00:00:00", "2020-03-24 00:00:00", Arrays.asList(1, 2, 3, 4)),
				"[Mario Rossi, 2020-03-18 09:00:00.0, 2020-03-18 18:30:15.0, 09:30:15]");
	}

	@Test
	public void loginDetailsSumsLoginTimePerPeriod() {
		assertRows(LoginDetails.getDataMonth("2020-03-01 00:00:00", "2020-04-01 00:00:00", Arrays.asList(2, 3, 1)),
				"[Mario Rossi, 3000, 2020-03-19 00:00:00.0]",
				"[Mario Rossi, 34200, 2020-03-18 00:00:00.0]");
	}

	@Test
	public void notReadyReasonGivesZeroOccupancyWithoutLoginTime() {
		List<Object[]> rows = NotReadyReason.getDataDay("2020-03-18 00:00:00", "2020-03-19 00:00:00", Arrays.asList(1, 2, 3, 4, 5, 6, 7));
		// Sorting on the name in column 0 makes the check independent of the order rows come back
		// in.
		rows.sort(Comparator.comparing(row -> (String) row[0]));
		assertRows(rows, "[Anna Bianchi, 600, 0, 0, 0, 0, 0.0]", "[Mario Rossi, 1500, 300, 0, 0, 0, 50.0]");
	}

	@Test
	public void notReadyReasonSumsPerPeriod() {
		assertRows(NotReadyReason.getDataMonth("2020-03-01 00:00:00", "2020-04-01 00:00:00", Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)),
				"[2020-03-19 00:00:00.0, Mario Rossi, 300, 30, 60, 90, 120, 50.0]",
				"[2020-03-18 00:00:00.0, Mario Rossi, 20000, 900, 3600, 1200, 600, 50.0]");
	}

	@Test
	public void concurrentCallsEachUseTheirOwnConnection() throws Exception {
		// Cleared so the final empty-log check sees only messages from these calls.
		LOG.getBuffer().setLength(0);
		String start = "2020-03-01 00:00:00", end = "2020-04-01 00:00:00";
		List<Callable<List<Object[]>>> calls = new ArrayList<>();
		// Ten rounds of five calls give 50 tasks sharing ten threads.
		for (int i = 0; i < 10; i++) {
			calls.add(() -> CallDetails.getDataDay(start, end, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9)));
			calls.add(() -> LoginDetails.getDataDay(start, end, Arrays.asList(1, 2, 3, 4)));
			calls.add(() -> LoginDetails.getDataMonth(start, end, Arrays.asList(1, 2, 3)));
			calls.add(() -> NotReadyReason.getDataDay(start, end, Arrays.asList(1, 2, 3, 4, 5, 6, 7)));
			calls.add(() -> NotReadyReason.getDataMonth(start, end, Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8)));
		}
		ExecutorService pool = Executors.newFixedThreadPool(10);
		try {
			// invokeAll waits for every task; get rethrows a task's exception wrapped in
			// ExecutionException, failing the test.
			for (Future<List<Object[]>> rows : pool.invokeAll(calls)) {
				assertFalse(rows.get().isEmpty());
			}
		} finally {
			pool.shutdown();
		}
		assertEquals("", LOG.toString());
	}

	@Test
	public void failuresAreLoggedAndGiveNoRows() throws Exception {
		LOG.getBuffer().setLength(0);
		// This call must hit a query error, log a line containing "Error query - " and return an
		// empty list instead of throwing.
		assertTrue(CallDetails.getDataDay("2020-03-18 00:00:00", "2020-03-19 00:00:00", Arrays.asList(1, 2, 3)).isEmpty());
		assertTrue(LOG.toString().contains("Error query - "));
		// With the listener closed, the next connection attempt fails, which should log "Error
		// connection - ".
		server.close();
		try {
			assertTrue(LoginDetails.getDataDay("2020-03-18 00:00:00", "2020-03-19 00:00:00", Arrays.asList(1, 2, 3, 4)).isEmpty());
			assertTrue(LOG.toString().contains("Error connection - "));
		} finally {
			// Restarted in finally on the same port so later tests and stopStandIn find a live
			// socket.
			server = SqlServerStandIn.start(61499);
		}
	}
}
