<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>按表单原型新建表单</h2>
<table id="protos" border="1"></table>
<form id="f" onsubmit="sf.post('/console/detform/template/prototype/create.action', this).then(sf.show); return false;">
<input type="hidden" name="appId" value="${fn:escapeXml(datappid)}"/>
原型ID <input name="prototypeId" size="45"/> 表单名称 <input name="name"/> 标题 <input name="title"/> <button type="submit">创建表单</button>
</form>
<pre id="result"></pre>
<p><a href="${ctx}/console/detform/index/${fn:escapeXml(datappid)}.xsp">返回表单列表</a></p>
<script>sf.load('/console/form/prototype/findByPage.action', {page: 1, rows: 1000}, 'protos', ['prototypeId', 'code', 'title']);</script>
</body></html>
