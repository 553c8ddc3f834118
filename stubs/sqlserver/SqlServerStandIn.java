/*
 * Stand-in for SQL Server, for the tests and README's tries only: SQL Server can't be had here.
 * A small TDS listener on 127.0.0.1 that mssql-jdbc logs in to (any login, no encryption) and that
 * hands each sp_executesql call on to an in-memory H2 database in MSSQLServer mode, which holds
 * the rows of RCI_UCS and RCI_DMETL in one schema dbo. It speaks only what mssql-jdbc 8.4 sends
 * for the library's calls: PRELOGIN, LOGIN7 and RPC with NVARCHAR parameters.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;
import org.h2.util.IntervalUtils;
import org.h2.value.Value;
import org.h2.value.ValueInterval;
import org.h2.value.ValueNull;

public class SqlServerStandIn {

	public static final String H2_URL = "jdbc:h2:mem:rci;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;IGNORE_CATALOGS=TRUE;"
			+ "DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;INIT=CREATE SCHEMA IF NOT EXISTS dbo\\;SET SCHEMA dbo";

	private static final int PACKET_SIZE = 4096;
	// SQL_Latin1_General_CP1_CI_AS
	private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
	// TDS types of the reply's columns; INTN8 stands for an INTN of 8 bytes.
	private static final int NVARCHAR = 0xE7, INTN = 0x26, INTN8 = INTN + 8, DATETIMEN = 0x6F, DECIMALN = 0x6A;
	private static final Pattern CONVERT = Pattern.compile("(?i)\\bCONVERT\\s*\\(");
	private static final Pattern PARAM = Pattern.compile("@P(\\d+)");

	/** Loads the SQL files named on the command line, then serves on 127.0.0.1:61499. */
	public static void main(String[] args) throws Exception {
		load(args);
		start(61499);
		System.out.println("SQL Server stand-in listening on 127.0.0.1:61499");
	}

	/** Runs each SQL file (schema or rows) on the in-memory database. */
	public static void load(String... files) throws Exception {
		try (Connection h2 = DriverManager.getConnection(H2_URL)) {
			for (String file : files) {
				try (Reader reader = new FileReader(file)) {
					RunScript.execute(h2, reader);
				}
			}
		}
	}

	/** Listens on the loopback port until the returned socket is closed. */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					if (server.isClosed()) {
						client.close(); // came in while the stand-in was being stopped
						return;
					}
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException closed) {
				// the stand-in was stopped
			}
		}).start();
		return server;
	}

	private static void serve(Socket client) {
		try (Socket s = client; Connection h2 = DriverManager.getConnection(H2_URL)) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				// A message is one or more packets; status bit 1 marks the last.
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				int type, status;
				do {
					byte[] header = new byte[8];
					in.readFully(header);
					type = header[0];
					status = header[1];
					byte[] payload = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
					in.readFully(payload);
					message.write(payload);
				} while ((status & 1) == 0);
				ByteBuffer request = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
				Tokens reply = new Tokens();
				if (type == 0x12) {
					// PRELOGIN: VERSION 15.0.2000, ENCRYPTION 2 (not supported).
					reply.write(new byte[] {0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 15, 0, 0x07, (byte) 0xD0, 0, 0, 2}, 0, 18);
				} else if (type == 0x10) {
					login(reply);
				} else if (type == 0x03) {
					rpc(request, h2, reply);
				} else {
					return;
				}
				send(out, reply.toByteArray());
			}
		} catch (IOException | SQLException e) {
			// the client closed the connection
		}
	}

	private static void login(Tokens reply) {
		String name = "SQL Server stand-in";
		reply.write(0xAD);
		reply.short2(1 + 4 + 1 + 2 * name.length() + 4);
		reply.write(1);
		reply.write(new byte[] {0x74, 0, 0, 4}, 0, 4); // TDS 7.4
		reply.bVarchar(name);
		reply.write(new byte[] {15, 0, 0x07, (byte) 0xD0}, 0, 4);
		reply.write(0xE3); // ENVCHANGE: SQL collation
		reply.short2(8);
		reply.write(7);
		reply.write(5);
		reply.write(COLLATION, 0, 5);
		reply.write(0);
		String size = String.valueOf(PACKET_SIZE);
		reply.write(0xE3); // ENVCHANGE: packet size
		reply.short2(1 + 2 * (1 + 2 * size.length()));
		reply.write(4);
		reply.bVarchar(size);
		reply.bVarchar(size);
		reply.done(0, 0);
	}

	/** sp_executesql: the statement, its declaration, then one NVARCHAR value per @Pn. */
	private static void rpc(ByteBuffer request, Connection h2, Tokens reply) {
		request.position(request.getInt(0));
		if (request.getShort() != -1) {
			throw new IllegalArgumentException("only ProcID calls are served");
		}
		request.getInt(); // ProcID, OptionFlags
		List<String> values = new ArrayList<String>();
		while (request.hasRemaining()) {
			int nameLength = request.get() & 0xFF;
			request.position(request.position() + 2 * nameLength + 1); // name, StatusFlags
			if (request.get() != (byte) NVARCHAR) {
				throw new IllegalArgumentException("only NVARCHAR parameters are served");
			}
			request.position(request.position() + 2 + 5); // max length, collation
			int length = request.getShort() & 0xFFFF;
			byte[] text = new byte[length == 0xFFFF ? 0 : length];
			request.get(text);
			values.add(length == 0xFFFF ? null : new String(text, StandardCharsets.UTF_16LE));
		}
		int rows = 0;
		List<Integer> order = new ArrayList<Integer>();
		Matcher m = PARAM.matcher(dialect(values.get(0)));
		StringBuffer sql = new StringBuffer();
		while (m.find()) {
			order.add(Integer.parseInt(m.group(1)));
			m.appendReplacement(sql, "?");
		}
		m.appendTail(sql);
		try (PreparedStatement p = h2.prepareStatement(sql.toString())) {
			for (int i = 0; i < order.size(); i++) {
				p.setString(i + 1, values.get(2 + order.get(i)));
			}
			ResultSet rs = p.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			int[] types = new int[md.getColumnCount()];
			reply.write(0x81); // COLMETADATA
			reply.short2(types.length);
			for (int c = 1; c <= types.length; c++) {
				reply.write(new byte[] {0, 0, 0, 0, 1, 0}, 0, 6); // UserType, Flags: nullable
				types[c - 1] = columnType(md, c, reply);
				reply.bVarchar(md.getColumnLabel(c));
			}
			while (rs.next()) {
				reply.write(0xD1); // ROW
				for (int c = 1; c <= types.length; c++) {
					value(rs, c, types[c - 1], md.getScale(c), reply);
				}
				rows++;
			}
			reply.done(0x10, rows);
		} catch (SQLException e) {
			String message = e.getMessage();
			reply.write(0xAA); // ERROR
			reply.short2(4 + 1 + 1 + 2 + 2 * message.length() + 1 + 1 + 4);
			reply.int4(50000);
			reply.write(1);
			reply.write(16);
			reply.short2(message.length());
			reply.ucs2(message);
			reply.write(0);
			reply.write(0);
			reply.int4(1);
			reply.done(0x02, rows);
		}
	}

	/** Writes the TYPE_INFO that stands for H2's column type and returns the TDS type. */
	private static int columnType(ResultSetMetaData md, int c, Tokens reply) throws SQLException {
		switch (md.getColumnType(c)) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			reply.write(INTN);
			reply.write(4);
			return INTN;
		case Types.BIGINT:
			reply.write(INTN);
			reply.write(8);
			return INTN8;
		case Types.TIMESTAMP:
			reply.write(DATETIMEN);
			reply.write(8);
			return DATETIMEN;
		case Types.DECIMAL:
		case Types.NUMERIC:
			int precision = Math.min(38, md.getPrecision(c));
			reply.write(DECIMALN);
			reply.write(17);
			reply.write(precision);
			reply.write(md.getScale(c));
			return DECIMALN;
		default:
			reply.write(NVARCHAR);
			reply.short2(8000);
			reply.write(COLLATION, 0, 5);
			return NVARCHAR;
		}
	}

	private static void value(ResultSet rs, int c, int type, int scale, Tokens reply) throws SQLException {
		Object value = rs.getObject(c);
		if (value == null) {
			if (type == NVARCHAR) {
				reply.short2(0xFFFF);
			} else {
				reply.write(0);
			}
		} else if (type == INTN) {
			reply.write(4);
			reply.int4(((Number) value).intValue());
		} else if (type == INTN8) {
			reply.write(8);
			reply.long8(((Number) value).longValue());
		} else if (type == DATETIMEN) {
			// days since 1900-01-01, then 1/300 seconds since midnight
			LocalDateTime t = ((Timestamp) value).toLocalDateTime();
			reply.write(8);
			reply.int4((int) ChronoUnit.DAYS.between(LocalDate.of(1900, 1, 1), t.toLocalDate()));
			reply.int4((int) ((t.toLocalTime().toNanoOfDay() * 3 + 5_000_000) / 10_000_000));
		} else if (type == DECIMALN) {
			BigDecimal d = (BigDecimal) value;
			byte[] magnitude = d.setScale(scale, RoundingMode.HALF_UP).unscaledValue().abs().toByteArray();
			reply.write(17);
			reply.write(d.signum() < 0 ? 0 : 1);
			for (int i = 0; i < 16; i++) {
				reply.write(i < magnitude.length ? magnitude[magnitude.length - 1 - i] : 0);
			}
		} else {
			String text = value.toString();
			reply.short2(2 * text.length());
			reply.ucs2(text);
		}
	}

	/** Splits a reply into packets of type 4 no larger than the announced packet size. */
	private static void send(OutputStream out, byte[] data) throws IOException {
		int offset = 0, id = 1;
		do {
			int length = Math.min(PACKET_SIZE - 8, data.length - offset);
			boolean last = offset + length == data.length;
			out.write(new byte[] {4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, (byte) id++, 0});
			out.write(data, offset, length);
			offset += length;
		} while (offset < data.length);
		out.flush();
	}

	/**
	 * What H2 lacks of T-SQL in the library's queries: column aliases written as string literals,
	 * getutcdate() and CONVERT(type, value, style), which becomes CONVERT_STYLE(value, style).
	 */
	static String dialect(String sql) {
		sql = sql.replaceAll("(?i)\\bAS\\s+'([^']*)'", "AS \"$1\"")
				.replaceAll("(?i)\\bgetutcdate\\s*\\(\\s*\\)", "CAST(FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyy-MM-dd HH:mm:ss', 'en', 'UTC') AS TIMESTAMP)");
		Matcher m = CONVERT.matcher(sql);
		while (m.find()) {
			int depth = 0, firstComma = -1, commas = 0, i = m.end();
			for (; depth > 0 || sql.charAt(i) != ')'; i++) {
				char ch = sql.charAt(i);
				depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
				if (ch == ',' && depth == 0 && commas++ == 0) {
					firstComma = i;
				}
			}
			if (commas == 2) {
				sql = sql.substring(0, m.start()) + "CONVERT_STYLE(" + sql.substring(firstComma + 1, i) + sql.substring(i);
				m = CONVERT.matcher(sql);
			}
		}
		return sql;
	}

	/** CONVERT_STYLE: styles 120, 111 and 8; an interval, as from logout - start, counts from day zero. */
	public static String convertStyle(Value value, int style) {
		if (value == ValueNull.INSTANCE) {
			return null;
		}
		LocalDateTime t = value instanceof ValueInterval
				? LocalDateTime.of(1900, 1, 1, 0, 0).plusNanos(IntervalUtils.intervalToAbsolute((ValueInterval) value).longValue())
				: Timestamp.valueOf(value.getString()).toLocalDateTime();
		String pattern = style == 120 ? "yyyy-MM-dd HH:mm:ss" : style == 111 ? "yyyy/MM/dd" : "HH:mm:ss";
		return t.format(DateTimeFormatter.ofPattern(pattern));
	}

	/** dbo.convert_unixtolocaltime: Unix seconds to the server's local datetime. */
	public static Timestamp unixToLocal(String seconds) {
		return seconds == null ? null : new Timestamp(Long.parseLong(seconds.trim()) * 1000);
	}

	private static class Tokens extends ByteArrayOutputStream {

		void short2(int v) {
			write(v);
			write(v >> 8);
		}

		void int4(int v) {
			short2(v);
			short2(v >> 16);
		}

		void long8(long v) {
			int4((int) v);
			int4((int) (v >>> 32));
		}

		void ucs2(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
			write(b, 0, b.length);
		}

		void bVarchar(String s) {
			write(s.length());
			ucs2(s);
		}

		void done(int status, int rows) {
			write(0xFD);
			short2(status);
			short2(0);
			long8(rows);
		}
	}
}
