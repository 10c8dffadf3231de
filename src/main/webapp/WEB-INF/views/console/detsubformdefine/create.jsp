<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>新建子表单</h2>
<form id="f" onsubmit="sf.post('/console/detsubform/createform/' + encodeURIComponent('${fn:escapeXml(appid)}') + '.action', this).then(sf.show); return false;">
<input type="hidden" name="datApplication.appId" value="${fn:escapeXml(appid)}"/>
<%@ include file="subformFields.jspf" %>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detsubform/index/${fn:escapeXml(appid)}.xsp">返回子表单列表</a></p>
</body></html>
