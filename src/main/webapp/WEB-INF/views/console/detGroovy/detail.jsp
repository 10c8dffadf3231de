<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>Groovy脚本: <c:out value="${detGroovyScript.className}"/> (<c:out value="${detGroovyScript.groovyType}"/>)</h2>
<p><a href="${ctx}/console/detGroovy/index.xsp">返回列表</a> <c:out value="${detGroovyScript.description}"/></p>
<form id="f" onsubmit="sf.post('/console/detGroovy/update.action', this).then(sf.show); return false;">
    <input type="hidden" name="groovyId" value="<c:out value='${groovyId}'/>">
    <textarea name="groovyScript" rows="24" cols="100"><c:out value="${template}"/></textarea><br>
    <button>保存</button>
    <button type="button" onclick="sf.post('/console/detGroovy/execute.action', {className: cls}).then(sf.show)">运行</button>
    <button type="button" onclick="sf.post('/console/detGroovy/agent/' + encodeURIComponent(cls) + '.action', {}).then(sf.show)">作为接口调用 (/console/detGroovy/agent/<c:out value="${detGroovyScript.className}"/>.action)</button>
</form>
<p>运行: 以 execute("request", request) 调用本类; 接口: 以 execute(request, response, 当前用户编号) 调用, 返回值在 data 中。</p>
<pre id="result"></pre>
<script>var cls = '${fn:escapeXml(detGroovyScript.className)}';</script>
</body></html>
