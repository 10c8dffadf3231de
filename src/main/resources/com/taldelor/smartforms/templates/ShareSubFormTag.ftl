<#-- 共享子表单JSP模板: 生成 templates/defined-sub-form/detShareSubformDefine/<子表单>.jsp, 由sot:shareSubForm包含 -->
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="sot" uri="http://www.taldelor.com/smartforms/sot" %>
${importPack!}
${htmlHead!}
<div id="${subformName}">
${content!}
</div>
