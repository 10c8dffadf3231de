<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单历史版本: <c:out value="${formDef.formName}"/></h2>
<p>标题 <c:out value="${formDef.formTitle}"/>; 创建者 <c:out value="${formDef.creatorName}"/>; 更新者 <c:out value="${formDef.updateByName}"/>; 样式 <c:out value="${formDef.isRefCss}"/>/<c:out value="${formDef.formTheme}"/></p>
<h3>表单内容</h3>
<pre><c:out value="${formDef.formContent}"/></pre>
<h3>HTML头</h3>
<pre><c:out value="${formDef.htmlHead}"/></pre>
<p><a href="${ctx}/console/detform/history/index/${fn:escapeXml(formDef.formId)}.xsp">返回历史列表</a></p>
</body></html>
