<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>发起权限：<c:out value="${bpmProcessSnapshot.snapshotName}"/></h2>
<p>现有设置：人员 <c:out value="${datas.employeeName}"/>；部门 <c:out value="${datas.deptName}"/>；角色 <c:out value="${datas.roleName}"/></p>
<form onsubmit="sf.post('/console/startPermissions/saveOrUpdate.xsp', this).then(sf.show); return false;">
<input type="hidden" name="snapshotId" value="${fn:escapeXml(snapshotId)}"/>
<table>
<tr><td>人员</td><td><input name="people" size="60" value="${fn:escapeXml(datas.employeeId)}" placeholder="昵称(工号);"/>
    <button type="button" onclick="this.form.people.value += '${fn:escapeXml(sessionScope._currUserNickName)}(${fn:escapeXml(sessionScope._currUserNum)});'">加入我</button></td></tr>
<tr><td>部门</td><td><input name="deptId" size="60" value="${fn:escapeXml(datas.deptId)}" placeholder="部门名(部门ID);"/></td></tr>
<tr><td>角色</td><td><input name="roleId" size="60" value="${fn:escapeXml(datas.roleId)}"/>
    <select id="roles">${roles}</select> <button type="button" onclick="var s = document.getElementById('roles'); if (s.value) { this.form.roleId.value += s.options[s.selectedIndex].text + '(' + s.value + ');'; }">加入角色</button></td></tr>
</table>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
</body></html>
