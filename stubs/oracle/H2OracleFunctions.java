// Stand-in for Oracle on H2: Java bodies of the Oracle functions H2 lacks (aliases in h2-oracle-init.sql).
package oracle;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * H2 上替代 Oracle 的函数：EXTRACTVALUE、TO_NUMBER、DBMS_LOB.SUBSTR
 */
public class H2OracleFunctions {

	/**
	 * EXTRACTVALUE(xml, xpath)：节点的文本值，节点不存在或为空时返回 NULL
	 */
	public static String extractValue(Clob xml, String xpath) throws Exception {
		if (xml == null || xpath == null) {
			return null;
		}
		String text = xml.getSubString(1, (int) xml.length());
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
		// The first matching node is used, whereas Oracle's EXTRACTVALUE raises an error when the
		// XPath matches more than one node.
		Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODE);
		if (node == null) {
			return null;
		}
		String value = node.getTextContent();
		// Oracle 中空串即 NULL
		return (value == null || value.isEmpty()) ? null : value;
	}

	/**
	 * TO_NUMBER(str)
	 */
	public static BigDecimal toNumber(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		return new BigDecimal(value.trim());
	}

	/**
	 * DBMS_LOB.SUBSTR(lob, amount)：从第1个字符起取 amount 个字符
	 */
	public static String dbmsLobSubstr(Clob lob, int amount) throws SQLException {
		if (lob == null) {
			return null;
		}
		long len = lob.length();
		String value = lob.getSubString(1, (int) Math.min(len, amount));
		return value.isEmpty() ? null : value;
	}
}
