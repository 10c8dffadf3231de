<#-- FormDocSearchConditionTag: 一个查询条件(${qname} ${operator} 值), 控件类型 text/number/date/combobox/checkbox, 选项来自 datasrc -->
<span class="formdoc-cond" style="${csstyle!}">
<#if label?has_content><label for="${id!name}">${label}</label></#if>
<#if type == "combobox">
<select id="${id!name}" name="${name}"><option value=""></option><#list optlist as o><option value="${o.value?html}">${o.text?html}</option></#list></select>
<#elseif type == "checkbox">
<#list optlist as o><label><input type="checkbox" name="${name}" value="${o.value?html}"/>${o.text?html}</label></#list>
<#else>
<input type="${(type == "text")?then("text", type)}" id="${id!name}" name="${name}"/>
</#if>
</span>
