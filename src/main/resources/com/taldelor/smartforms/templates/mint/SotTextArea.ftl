<#-- 移动端(Vue)表单的多行文本, 值绑定到 Vue 数据 ${name} -->
<p><label for="${id!}">${label!}</label>
<textarea id="${id!}" name="${name!}" placeholder="${placeholder!}"<#if name?has_content> v-model="${name}"</#if>></textarea></p>
