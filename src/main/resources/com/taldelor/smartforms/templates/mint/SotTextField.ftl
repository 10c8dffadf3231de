<#-- 移动端(Vue)表单的 ${tagName}: 文本/数字/日期/密码/金额输入框, 值绑定到 Vue 数据 ${name} -->
<#if hidden == "true">
<input type="hidden" id="${id!}" name="${name!}"<#if name?has_content> v-model="${name}"</#if>/>
<#else>
<p><label for="${id!}">${label!}</label>
<input type="${type!"text"}" id="${id!}" name="${name!}" placeholder="${placeholder!}"<#if name?has_content> v-model="${name}"</#if>/></p>
</#if>
