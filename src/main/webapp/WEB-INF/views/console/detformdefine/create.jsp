<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>新建表单</h2>
<c:set var="aid" value="${appid}"/>
<p><a href="${ctx}/console/detform/index/${fn:escapeXml(aid)}.xsp">返回表单列表</a></p>
<%@ include file="/WEB-INF/views/designer/palette.jspf" %>
<form id="f" onsubmit="sf.post('/console/detform/createform/' + encodeURIComponent('${fn:escapeXml(aid)}') + '.action', this).then(sf.show); return false;">
<%@ include file="formFields.jspf" %>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
</body></html>
