/*
 * Runs the document read-right query on the given JDBC connection and hands back the open
 * ResultSet, leaving reading and closing it to the caller.
 */
package com.taldelor.smartforms.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 数据库函数 GET_DOCUMENT_RIGHT(用户工号, 部门编号)：返回该用户可阅读的文档ID（一列 DOCUMENT_ID）。
 * DatDocumentService 以 document_id in (select * from table(get_document_right(?,?))) 按文档权限过滤。
 * 可阅读的文档：
 * 1.该用户创建的文档；
 * 2.DAT_DOCUMENT_RIGHT 中授予该用户、其部门或其所属角色读或写权限的文档；
 * 3.没有任何权限记录的文档（与 DatDocumentRightService.openDocumentAcl 相同，只受应用库权限控制）。
 * 在数据库中由 smartforms_functions.sql 注册为表函数。
 */
public class DocumentRightFunction {

	/**
	 * Only 'read' and 'write' rows grant access, yet a right row of any other type still stops the
	 * document from counting as unrestricted.
	 */
	private static final String SQL = "select d.document_id from dat_document d where d.creator = ?"
			+ " or not exists (select 1 from dat_document_right r where r.document_id = d.document_id)"
			+ " or exists (select 1 from dat_document_right r where r.document_id = d.document_id"
			+ " and r.right_type in ('read', 'write')"
			+ " and ((r.right_object_type = 'employee' and r.right_object_id = ?)"
			+ " or (r.right_object_type = 'department' and r.right_object_id = ?)"
			+ " or (r.right_object_type = 'role' and r.right_object_id in"
			+ " (select m.role_num from org_role_member m where m.emp_num = ?))))";

	public static ResultSet getDocumentRight(Connection conn, String userId, String deptId) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(SQL);
		// userId fills placeholders 1, 2 and 4 (creator, employee, role member) and deptId fills
		// 3; e.g. ("E01", "D02") binds E01, E01, D02, E01.
		ps.setString(1, userId);
		ps.setString(2, userId);
		ps.setString(3, deptId);
		ps.setString(4, userId);
		return ps.executeQuery();
	}
}
