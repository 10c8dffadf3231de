<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>应用库设计: <c:out value="${appname}"/> (<c:out value="${apptitle}"/>)</h2>
<c:set var="aid" value="${fn:escapeXml(appid)}"/>
<ul>
<li><a href="${ctx}/console/detform/index/${aid}.xsp">表单</a></li>
<li><a href="${ctx}/console/detform/create/${aid}.xsp">新建表单</a> |
    <a href="${ctx}/console/detform/createvui/${aid}.xsp">新建VUI表单</a> |
    <a href="${ctx}/console/detform/template/create/${aid}.xsp">按字段布局新建表单</a> |
    <a href="${ctx}/console/form/prototype/openPrototype/${aid}.xsp">按原型新建表单</a></li>
<li><a href="${ctx}/console/detsubform/index/${aid}.xsp">子表单</a></li>
<li><a href="${ctx}/console/detShareSubform/index.xsp">共享子表单</a></li>
<li><a href="${ctx}/console/designer/create.xsp">表单设计器</a></li>
<li><a href="${ctx}/console/datapp/index.xsp">返回应用库列表</a></li>
</ul>
</body></html>
