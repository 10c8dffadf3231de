package com.taldelor.smartforms.hiextype;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Oracle XMLTYPE列与org.w3c.dom.Document之间的Hibernate映射类型, 列值按文本读写
 */
public class OracleXmlType implements UserType, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is a single CLOB column, and its value is read and bound as a string with getString
	 * and setString rather than through a LOB stream.
	 */
	private static final int[] SQL_TYPES = { Types.CLOB };

	@Override
	public int[] sqlTypes() {
		return SQL_TYPES;
	}

	@Override
	public Class<?> returnedClass() {
		return Document.class;
	}

	@Override
	public boolean equals(Object x, Object y) throws HibernateException {
		if (x == y) {
			return true;
		}
		if (x == null || y == null) {
			return false;
		}
		// Two documents count as equal when their serialised text matches, so the property is
		// marked dirty whenever the serialised form differs.
		return toXml((Document) x).equals(toXml((Document) y));
	}

	@Override
	public int hashCode(Object x) throws HibernateException {
		// Hashing uses the same serialised text, so values that are equal under equals hash alike.
		return toXml((Document) x).hashCode();
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
			throws HibernateException, SQLException {
		String xml = rs.getString(names[0]);
		// A SQL NULL maps to a null Document instead of being parsed as XML.
		return xml == null ? null : toDocument(xml);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws HibernateException, SQLException {
		if (value == null) {
			st.setNull(index, Types.CLOB);
		} else {
			st.setString(index, toXml((Document) value));
		}
	}

	@Override
	public Object deepCopy(Object value) throws HibernateException {
		// cloneNode(true) copies the full subtree, so edits to the entity's document do not alter
		// the copy Hibernate compares against.
		return value == null ? null : ((Document) value).cloneNode(true);
	}

	@Override
	public boolean isMutable() {
		return true;
	}

	@Override
	public Serializable disassemble(Object value) throws HibernateException {
		// The cached form is the XML string, which is Serializable, and assemble parses it back
		// into a new Document.
		return value == null ? null : toXml((Document) value);
	}

	@Override
	public Object assemble(Serializable cached, Object owner) throws HibernateException {
		return cached == null ? null : toDocument((String) cached);
	}

	@Override
	public Object replace(Object original, Object target, Object owner) throws HibernateException {
		return deepCopy(original);
	}

	private static String toXml(Document doc) {
		try {
			StringWriter writer = new StringWriter();
			// A default Transformer copies the DOM tree to text, and any failure is rethrown as a
			// HibernateException.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new HibernateException("XML文档转换为文本失败", e);
		}
	}

	private static Document toDocument(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new HibernateException("文本解析为XML文档失败", e);
		}
	}
}
