// Stand-in for Oracle on H2: a DataSource whose connections rewrite the app's Oracle-only SQL into SQL that H2 (MODE=Oracle) runs.
package oracle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * 包装 targetDataSource：连接上执行的 SQL 先改写为 H2 可执行的形式，其余调用原样转发。
 * 改写：WITH READ ONLY、XMLTABLE、删除视图的 PL/SQL 块、XMLSerialize、extract().getClobVal()、table(f(..))、||sys_guid()
 */
public class OracleToH2DataSource extends DelegatingDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(OracleToH2DataSource.class);

	/** Connection 上带 SQL 参数的方法 */
	private static final Set<String> CONNECTION_SQL_METHODS = new HashSet<String>(Arrays.asList("prepareStatement", "prepareCall", "nativeSQL"));
	/** Statement 上带 SQL 参数的方法 */
	private static final Set<String> STATEMENT_SQL_METHODS = new HashSet<String>(Arrays.asList("execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch"));

	/** OracleDdlSqlUtils.removeViewSQL 的 PL/SQL 块 */
	private static final Pattern DROP_VIEW_BLOCK = Pattern.compile("(?is)^\\s*declare\\s+\\w+\\s+number\\s*;\\s*begin\\s+"
			+ "select\\s+count\\s*\\(\\s*\\*\\s*\\)\\s+into\\s+\\w+\\s+from\\s+user_views\\s+where\\s+view_name\\s*=\\s*'[^']*'\\s*;\\s*"
			+ "if\\s+\\w+\\s*=\\s*1\\s+then\\s+execute\\s+immediate\\s+'\\s*drop\\s+view\\s+([^'\\s]+)\\s*'\\s*;\\s*"
			+ "end\\s+if\\s*;\\s*end\\s*;?\\s*$");
	private static final Pattern WITH_READ_ONLY = Pattern.compile("(?i)\\s+WITH\\s+READ\\s+ONLY\\s*$");
	/** XMLTABLE('/root' PASSING alias.col COLUMNS */
	private static final Pattern XMLTABLE_START = Pattern.compile("(?i)\\bXMLTABLE\\s*\\(\\s*'([^']*)'\\s+PASSING\\s+(\\w+)\\.(\\w+)\\s+COLUMNS\\s+");
	/** name [type] PATH 'path' 后跟 , 或 ) */
	private static final Pattern XMLTABLE_COLUMN = Pattern.compile("(?i)(\\w+)\\s+(?:(\\w+\\s*(?:\\(\\s*\\d+(?:\\s*,\\s*\\d+)?\\s*\\))?)\\s+)?PATH\\s+'([^']*)'\\s*([,)])\\s*");
	private static final Pattern XMLTABLE_ALIAS = Pattern.compile("(?i)(\\w+)");
	/** XMLTABLE 前面的 "表 别名 ," */
	private static final Pattern FROM_ITEM_BEFORE = Pattern.compile("(?i)(\\w+)\\s+(\\w+)(\\s*,\\s*)$");
	private static final Pattern XMLSERIALIZE = Pattern.compile("(?i)\\bXMLSERIALIZE\\s*\\(\\s*DOCUMENT\\s+([\\w.]+)\\s+AS\\s+CLOB\\s*\\)");
	private static final Pattern GET_CLOB_VAL = Pattern.compile("(?i)\\bEXTRACT\\s*\\(\\s*([\\w.]+)\\s*,\\s*'([^']*?)(?:/text\\(\\))?'\\s*\\)\\s*\\.\\s*getClobVal\\s*\\(\\s*\\)");
	private static final Pattern TABLE_FUNCTION = Pattern.compile("(?i)\\bTABLE\\s*\\(\\s*(\\w+\\s*\\([^()]*\\))\\s*\\)");
	private static final Pattern CONCAT_SYS_GUID = Pattern.compile("(?i)\\|\\|\\s*SYS_GUID\\s*\\(\\s*\\)");

	@Override
	public Connection getConnection() throws SQLException {
		return wrap(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return wrap(super.getConnection(username, password));
	}

	private static Connection wrap(Connection target) {
		return (Connection) Proxy.newProxyInstance(OracleToH2DataSource.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new SqlRewriteHandler(target, CONNECTION_SQL_METHODS, null));
	}

	/**
	 * 改写带 SQL 参数的方法的第一个参数，其余调用原样转发；Connection.createStatement 的结果同样包装
	 */
	private static class SqlRewriteHandler implements InvocationHandler {
		private final Object target;
		private final Set<String> sqlMethods;
		/** Statement 所属的连接代理；Connection 本身为 null */
		private final Connection connectionProxy;

		SqlRewriteHandler(Object target, Set<String> sqlMethods, Connection connectionProxy) {
			this.target = target;
			this.sqlMethods = sqlMethods;
			this.connectionProxy = connectionProxy;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			int argc = args == null ? 0 : args.length;
			if ("equals".equals(name) && argc == 1) {
				return proxy == args[0];
			}
			if ("hashCode".equals(name) && argc == 0) {
				return System.identityHashCode(proxy);
			}
			if ("getConnection".equals(name) && argc == 0 && connectionProxy != null) {
				return connectionProxy;
			}
			if (argc > 0 && args[0] instanceof String && sqlMethods.contains(name)) {
				args[0] = toH2((String) args[0]);
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if ("createStatement".equals(name) && result instanceof Statement) {
				return Proxy.newProxyInstance(OracleToH2DataSource.class.getClassLoader(), new Class<?>[] { Statement.class },
						new SqlRewriteHandler(result, STATEMENT_SQL_METHODS, (Connection) proxy));
			}
			return result;
		}
	}

	/**
	 * 把 Oracle 专有的 SQL 改写为 H2 可执行的 SQL，其它 SQL 原样返回
	 */
	static String toH2(String sql) {
		if (sql == null) {
			return null;
		}
		String upper = sql.toUpperCase(Locale.ROOT);
		String result = sql;
		if (upper.contains("USER_VIEWS")) {
			Matcher m = DROP_VIEW_BLOCK.matcher(result);
			if (m.matches()) {
				result = "DROP VIEW IF EXISTS " + m.group(1);
			}
		}
		if (upper.contains("READ")) {
			result = WITH_READ_ONLY.matcher(result).replaceFirst("");
		}
		if (upper.contains("XMLTABLE")) {
			result = rewriteXmlTables(result);
		}
		if (upper.contains("XMLSERIALIZE")) {
			result = XMLSERIALIZE.matcher(result).replaceAll("$1");
		}
		if (upper.contains("GETCLOBVAL")) {
			// Oracle's extract(...).getClobVal() returns the matched fragment serialized with its
			// tags, but EXTRACTVALUE gives only the text content, so a node with child elements
			// loses that markup here.
			result = GET_CLOB_VAL.matcher(result).replaceAll("EXTRACTVALUE($1,'$2')");
		}
		if (upper.contains("TABLE")) {
			result = TABLE_FUNCTION.matcher(result).replaceAll("$1");
		}
		if (upper.contains("SYS_GUID")) {
			result = CONCAT_SYS_GUID.matcher(result).replaceAll("||RAWTOHEX(SYS_GUID())");
		}
		if (!result.equals(sql) && LOG.isDebugEnabled()) {
			LOG.debug("Oracle SQL 改写为 H2: {} => {}", sql, result);
		}
		return result;
	}

	/**
	 * "表 别名 , XMLTABLE('/root' PASSING 别名.列 COLUMNS ..) x" 改写：
	 * 无类型的列（OracleDdlSqlUtils 的表单视图）：去掉 XMLTABLE，x.* 换成 EXTRACTVALUE(别名.列,'/root/路径') 列名；
	 * 有类型的列（BpmCenterController.formDocument）：换成 join (select document_id x_document_id, EXTRACTVALUE(..) 列名 .. from 表) x on ..
	 */
	private static String rewriteXmlTables(String sql) {
		String result = sql;
		int from = 0;
		Matcher start = XMLTABLE_START.matcher(result);
		while (start.find(from)) {
			String rowPath = start.group(1);
			String passingAlias = start.group(2);
			String passingColumn = start.group(3);
			List<String[]> columns = new ArrayList<String[]>();
			boolean typed = false;
			int pos = start.end();
			Matcher col = XMLTABLE_COLUMN.matcher(result);
			boolean closed = false;
			while (!closed) {
				col.region(pos, result.length());
				if (!col.lookingAt()) {
					break;
				}
				columns.add(new String[] { col.group(1), col.group(3) });
				typed |= col.group(2) != null;
				closed = ")".equals(col.group(4));
				pos = col.end();
			}
			Matcher alias = XMLTABLE_ALIAS.matcher(result);
			alias.region(pos, result.length());
			Matcher before = FROM_ITEM_BEFORE.matcher(result.substring(0, start.start()));
			if (!closed || columns.isEmpty() || !alias.lookingAt() || !before.find() || !before.group(2).equalsIgnoreCase(passingAlias)) {
				from = start.end();
				continue;
			}
			String xmlAlias = alias.group(1);
			String table = before.group(1);
			String head = result.substring(0, before.start(3));
			String tail = result.substring(alias.end());
			if (typed) {
				StringBuilder join = new StringBuilder(" join (select document_id ").append(xmlAlias).append("_document_id");
				for (String[] c : columns) {
					// The declared column type is dropped, because EXTRACTVALUE yields text where
					// Oracle's XMLTABLE casts each value to the declared type; as a scalar call it
					// also gives one row per document, not one row per node matched by the row
					// path.
					join.append(", EXTRACTVALUE(").append(passingColumn).append(",'").append(xpath(rowPath, c[1])).append("') ").append(c[0]);
				}
				join.append(" from ").append(table).append(") ").append(xmlAlias)
						.append(" on ").append(xmlAlias).append(".").append(xmlAlias).append("_document_id = ")
						.append(passingAlias).append(".document_id");
				result = head + join + tail;
				from = head.length() + join.length();
			} else {
				StringBuilder cols = new StringBuilder();
				for (String[] c : columns) {
					if (cols.length() > 0) {
						cols.append(", ");
					}
					cols.append("EXTRACTVALUE(").append(passingAlias).append(".").append(passingColumn).append(",'")
							.append(xpath(rowPath, c[1])).append("') ").append(c[0]);
				}
				Pattern star = Pattern.compile("(?i)\\b" + Pattern.quote(xmlAlias) + "\\s*\\.\\s*\\*");
				String replacement = Matcher.quoteReplacement(cols.toString());
				head = star.matcher(head).replaceAll(replacement);
				result = head + star.matcher(tail).replaceAll(replacement);
				from = head.length();
			}
			start = XMLTABLE_START.matcher(result);
		}
		return result;
	}

	private static String xpath(String rowPath, String path) {
		return rowPath.endsWith("/") ? rowPath + path : rowPath + "/" + path;
	}
}
