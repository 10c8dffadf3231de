<#-- 移动端(Vue)表单的按钮: type 为 primary(提交) 或 default -->
<p><button type="<#if type == "primary">submit<#else>button</#if>" id="${id!}" name="${name!}" class="${type!}">${value!label!}</button></p>
