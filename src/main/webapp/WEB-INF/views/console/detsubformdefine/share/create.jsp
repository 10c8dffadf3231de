<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>新建共享子表单</h2>
<form id="f" onsubmit="sf.post('/console/detShareSubform/createform.action', this).then(sf.show); return false;">
<%@ include file="../subformFields.jspf" %>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detShareSubform/index.xsp">返回共享子表单列表</a></p>
</body></html>
