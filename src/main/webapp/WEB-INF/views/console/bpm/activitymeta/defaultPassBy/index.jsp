<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>环节缺省知会</h2>
<p>现有设置：人员 <c:out value="${rights.empReadId}"/>；部门 <c:out value="${rights.deptReadId}"/>；角色 <c:out value="${rights.roleReadId}"/></p>
<form onsubmit="sf.post('/console/bpm/defaultPassBy/saveDefaultPassBy.xsp', this).then(sf.show); return false;">
<input type="hidden" name="activityId" value="${fn:escapeXml(activityId)}"/>
<table>
<tr><td>人员</td><td><input name="peopleRead" size="60" value="${fn:escapeXml(rights.empReadId)}" placeholder="昵称(工号);"/>
    <button type="button" onclick="this.form.peopleRead.value += '${fn:escapeXml(sessionScope._currUserNickName)}(${fn:escapeXml(sessionScope._currUserNum)});'">加入我</button></td></tr>
<tr><td>部门</td><td><input name="deptRead" size="60" value="${fn:escapeXml(rights.deptReadId)}" placeholder="部门名(部门编号);"/></td></tr>
<tr><td>角色</td><td><input name="roleRead" size="60" value="${fn:escapeXml(rights.roleReadId)}"/>
    <select id="roles">${roles}</select> <button type="button" onclick="addRole(this.form)">加入角色</button></td></tr>
<tr><td>标题</td><td><input name="title" size="60" value="${fn:escapeXml(rights.title)}"/></td></tr>
<tr><td>内容</td><td><textarea name="content" cols="60"><c:out value="${rights.content}"/></textarea></td></tr>
<tr><td>动态知会</td><td><input name="dynamic" value="${fn:escapeXml(rights.dynamic)}"/></td></tr>
</table>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<script>
function addRole(f) { var s = document.getElementById('roles'); if (s.value) { f.roleRead.value += s.options[s.selectedIndex].text + '(' + s.value + ');'; } }
</script>
</body></html>
