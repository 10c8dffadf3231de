<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%-- 文档详情: DatDocumentController.viewDocuments, 模型 documentId base data attachments roles rights history --%>
<h2>文档 ${fn:escapeXml(documentId)}</h2>
<p>应用库: ${fn:escapeXml(base.AppTitle)} | 创建: ${fn:escapeXml(base.creator)} ${base.createTime} | 更新: ${fn:escapeXml(base.updateBy)} ${base.updateTime}</p>

<h3>数据 (管理员修改)</h3>
<form id="data" onsubmit="sf.post('/console/datdoc/adminUpdateDocument.xsp', this).then(sf.show); return false;">
<input type="hidden" name="__docuid" value="${fn:escapeXml(documentId)}"/>
<table border="1">
<c:forEach items="${data}" var="f">
<tr><th>${fn:escapeXml(f.key)}</th><td><input name="${fn:escapeXml(f.key)}" value="${fn:escapeXml(f.value)}" size="60"/></td></tr>
</c:forEach>
</table>
<button type="submit">保存修改</button>
</form>

<h3>文档权限</h3>
<p>格式: 名称(编号); 多个以分号结尾, 如 张三(empid:...);</p>
<form id="rights" onsubmit="sf.post('/console/datdoc/saveDocumentRight.xsp', this).then(sf.show); return false;">
<input type="hidden" name="documentId" value="${fn:escapeXml(documentId)}"/>
<table border="1">
<tr><th></th><th>阅读</th><th>编辑</th></tr>
<tr><th>人员</th><td><input name="peopleRead" value="${fn:escapeXml(rights.empReadId)}" size="50"/></td><td><input name="peopleWrite" value="${fn:escapeXml(rights.empWriteId)}" size="50"/></td></tr>
<tr><th>部门</th><td><input name="deptRead" value="${fn:escapeXml(rights.deptReadId)}" size="50"/></td><td><input name="deptWrite" value="${fn:escapeXml(rights.deptWriteId)}" size="50"/></td></tr>
<tr><th>角色</th><td><input name="roleRead" id="roleRead" value="${fn:escapeXml(rights.roleReadId)}" size="50"/></td><td><input name="roleWrite" id="roleWrite" value="${fn:escapeXml(rights.roleWriteId)}" size="50"/></td></tr>
</table>
添加角色: <select id="role">${roles}</select>
<button type="button" onclick="addRole('roleRead')">到阅读</button> <button type="button" onclick="addRole('roleWrite')">到编辑</button>
<button type="submit">保存权限</button>
</form>

<h3>附件</h3>
<table border="1"><tr><th>文件名</th><th></th></tr>
<c:forEach items="${attachments}" var="a">
<tr><td>${fn:escapeXml(a.attachmentName)}</td><td><a href="${ctx}/console/file/download.action?attachmentId=${a.attachmentId}">下载</a></td></tr>
</c:forEach>
</table>

<h3>修改历史</h3>
<table border="1"><tr><th>时间</th><th>修改人</th><th></th></tr>
<c:forEach items="${history}" var="h">
<tr><td>${h.createTime}</td><td>${fn:escapeXml(h.creator)}</td>
<td><button type="button" onclick="sf.post('/console/datdoc/updateRecover.xsp', {histId: '${h.histId}'}).then(sf.show)">恢复到此版本</button></td></tr>
</c:forEach>
</table>
<div id="result"></div>
<script>
function addRole(field) {
    var s = document.getElementById('role'), o = s.options[s.selectedIndex];
    if (o) { document.getElementById(field).value += o.text + '(' + o.value + ');'; }
}
</script>
</body></html>
