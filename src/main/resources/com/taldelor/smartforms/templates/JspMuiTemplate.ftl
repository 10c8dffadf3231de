<#-- 移动端(MUI)表单JSP模板: TemplateEngineService.createMuiJspFile 生成 templates/<应用>/__mui_<表单>.jsp -->
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="sot" uri="http://www.taldelor.com/smartforms/sot" %>
${importPack!}
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<title>${title!}</title>
<script src="${contextPath!}/webjars/jquery/3.7.1/jquery.min.js"></script>
<script src="${contextPath!}/scripts/formctrl/dataview.js"></script>
${head!}
</head>
<body>
${bodyHeader!}
<#if (isSubmitForm!"yes") == "yes">
<form id="smartform" method="post" action="${contextPath!}/console/datdoc/save/<#noparse>${fn:escapeXml(appId)}/${fn:escapeXml(__docuid)}</#noparse>.action">
<input type="hidden" name="__docuid" value="<#noparse>${fn:escapeXml(__docuid)}</#noparse>"/>
<input type="hidden" name="__appid" value="<#noparse>${fn:escapeXml(appId)}</#noparse>"/>
<input type="hidden" name="__formname" value="<#noparse>${fn:escapeXml(formName)}</#noparse>"/>
</#if>
${content!}
<#if formPostOpenCls?has_content><sot:FormPostOpenEventTag postOpenCls="${formPostOpenCls}"/></#if>
<#if (isSubmitForm!"yes") == "yes">
</form>
</#if>
</body>
</html>
