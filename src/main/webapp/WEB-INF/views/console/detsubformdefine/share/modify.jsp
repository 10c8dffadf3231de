<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="sd" value="${subformDef}"/>
<h2>修改共享子表单: <c:out value="${sd.subformName}"/></h2>
<p>创建者 <c:out value="${sd.creatorName}"/>, 更新者 <c:out value="${sd.updateByName}"/>, 编辑者 <c:out value="${sd.subformEditorName}"/> |
<a href="${ctx}/console/detShareSubform/history/index/${fn:escapeXml(sd.subformId)}.xsp">历史版本</a></p>
<form id="f" onsubmit="sf.post('/console/detShareSubform/updateform.action', this).then(sf.show); return false;">
<%@ include file="../subformFields.jspf" %>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detShareSubform/index.xsp">返回共享子表单列表</a></p>
</body></html>
