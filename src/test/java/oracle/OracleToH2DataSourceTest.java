// Stand-in for Oracle on H2: the form view DDL that OracleDdlSqlUtils builds runs on H2 through OracleToH2DataSource.
package oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

import com.taldelor.smartforms.entity.DetFormField;
import com.taldelor.smartforms.utils.OracleDdlSqlUtils;

public class OracleToH2DataSourceTest {

	/**
	 * In-memory H2 database in Oracle mode. DB_CLOSE_DELAY=-1 keeps it alive between the separate
	 * connections each test opens, so the table from the class setup survives. INIT runs the
	 * classpath script on every connection, and NON_KEYWORDS lets KEY and VALUE be used as
	 * identifiers.
	 */
	private static final String URL = "jdbc:h2:mem:t;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;NON_KEYWORDS=KEY,VALUE;DB_CLOSE_DELAY=-1;"
			+ "INIT=RUNSCRIPT FROM 'classpath:h2-oracle-init.sql'";

	private static OracleToH2DataSource dataSource;

	@BeforeClass
	public static void createDocumentTable() throws Exception {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL(URL);
		dataSource = new OracleToH2DataSource();
		// All SQL below reaches H2 through this wrapper, never through the raw H2 source.
		dataSource.setTargetDataSource(h2);
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			st.execute("create table DAT_DOCUMENT (DOCUMENT_ID varchar2(100) primary key, APP_ID varchar2(100), FORM_NAME varchar2(100),"
					+ " PARENT_DOCUMENT_ID varchar2(100), DOCUMENT_DATA XMLTYPE, CREATE_TIME timestamp, CREATOR varchar2(100),"
					+ " UPDATE_TIME timestamp, UPDATE_BY varchar2(100), DOCUMENT_STATUS varchar2(100))");
			// The single row has title wrapped in CDATA, days as plain text, and no remark
			// element; the form view test relies on these three cases.
			st.execute("insert into DAT_DOCUMENT (DOCUMENT_ID, APP_ID, FORM_NAME, DOCUMENT_DATA, CREATOR) values ('doc1', 'appid:1', 'LEAVE',"
					+ " '<root><__formname><![CDATA[LEAVE]]></__formname><title><![CDATA[年假]]></title><days>3</days></root>', 'admin')");
		}
	}

	/** 按 DatApplicationService.create、DetFormDefineService.create 的方式建应用视图和表单视图 */
	private static void createViews(Statement st) throws Exception {
		// Builds the app view from the app id and app code; the drop test later removes it as
		// SMF_APPVIEW_HR.
		st.execute(OracleDdlSqlUtils.createAppSQL("appid:1", "HR"));
		List<DetFormField> fields = new ArrayList<DetFormField>();
		for (String name : new String[] { "title", "days", "remark" }) {
			DetFormField field = new DetFormField();
			field.setFieldName(name);
			fields.add(field);
		}
		// Only the field names are set on each DetFormField; the form view gets one column per
		// field.
		st.execute(OracleDdlSqlUtils.createFormViewSQL("HR", "LEAVE", fields));
	}

	@Test
	public void formViewReturnsFieldValues() throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			createViews(st);
			try (ResultSet rs = st.executeQuery("select * from " + OracleDdlSqlUtils.getFormViewName("HR", "LEAVE"))) {
				assertTrue(rs.next());
				assertEquals("doc1", rs.getString("DOCUMENT_ID"));
				assertEquals("年假", rs.getString("TITLE"));
				// The view returns the XML text, so days is read as the string "3", not a number.
				assertEquals("3", rs.getString("DAYS"));
				// remark has no element in the document, so its column is null rather than empty.
				assertNull(rs.getString("REMARK"));
				// The value held in the document's __formname element.
				assertEquals("LEAVE", rs.getString("FORMNAME"));
			}
		}
	}

	@Test
	public void dropViewBlockRemovesViews() throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			createViews(st);
			// DetFormDefineService 经 NativeSqlService 批量执行，DatApplicationService 经 executeJDBCSql 执行
			st.addBatch(OracleDdlSqlUtils.removeViewSQL(OracleDdlSqlUtils.getFormViewName("HR", "LEAVE")));
			st.executeBatch();
			// The app view is dropped with a plain execute instead of a batch, matching the
			// existing note above.
			st.execute(OracleDdlSqlUtils.removeViewSQL("SMF_APPVIEW_HR"));
			// Both view names are checked together, so a count of 0 means neither view is left.
			try (ResultSet rs = st.executeQuery("select count(*) from user_views where VIEW_NAME in ('VIEW_HR_LEAVE', 'SMF_APPVIEW_HR')")) {
				assertTrue(rs.next());
				assertEquals(0, rs.getInt(1));
			}
		}
	}
}
