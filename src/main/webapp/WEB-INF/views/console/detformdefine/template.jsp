<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>按字段布局新建表单</h2>
<form id="f" onsubmit="sf.post('/console/detform/template/createform.action', this).then(sf.show); return false;">
<input type="hidden" name="appId" value="${fn:escapeXml(appId)}"/>
名称 <input name="name"/> 标题 <input name="title"/> 列数 <input name="layout" value="2" size="2"/><br/>
字段(JSON数组: id, name, title, type, value, cssclass, cssstyle)<br/>
<textarea name="rows" rows="8" cols="100">[{"id":"fld_name","name":"fld_name","title":"姓名","type":"textfield"},{"id":"fld_kind","name":"fld_kind","title":"类别","type":"combobox"}]</textarea><br/>
<button type="submit">创建</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detform/index/${fn:escapeXml(appId)}.xsp">返回表单列表</a></p>
</body></html>
