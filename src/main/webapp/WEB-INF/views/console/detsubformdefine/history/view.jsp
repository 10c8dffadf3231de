<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>子表单历史版本: <c:out value="${subformDef.subformName}"/></h2>
<p>创建者 <c:out value="${subformDef.creatorName}"/>; 更新者 <c:out value="${subformDef.updateByName}"/></p>
<h3>内容</h3>
<pre><c:out value="${subformDef.subformContent}"/></pre>
<h3>HTML头</h3>
<pre><c:out value="${subformDef.htmlHead}"/></pre>
</body></html>
