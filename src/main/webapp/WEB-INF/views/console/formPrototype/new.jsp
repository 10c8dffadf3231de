<%@ include file="/WEB-INF/views/common/header.jspf" %>
<c:set var="p" value="${detFormPrototype}"/>
<h2>${empty p.prototypeId ? '新建' : '修改'}表单原型</h2>
<form id="f" onsubmit="sf.post('/console/form/prototype/saveOrUpdate.action', this).then(sf.show); return false;">
<input type="hidden" name="prototypeId" value="${fn:escapeXml(p.prototypeId)}"/>
编码 <input name="code" value="${fn:escapeXml(p.code)}"/> 标题 <input name="title" value="${fn:escapeXml(p.title)}"/><br/>
HTML内容 (input、select、textarea、span 在按原型建表单时转为sot控件)<br/>
<textarea name="content" rows="14" cols="100"><c:out value="${p.content}"/></textarea><br/>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/form/prototype/index.xsp">返回表单原型列表</a></p>
</body></html>
