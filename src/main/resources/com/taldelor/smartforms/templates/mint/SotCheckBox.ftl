<#-- 移动端(Vue)表单的复选/列表: 选项取自 Vue 数据 ${name}_options, 已选值为 ${name} 中逗号分隔的值 -->
<p><span>${title!}</span>
<#if name?has_content>
<label v-for="o in mintctrl_static_options.${name}_options"><input type="checkbox" name="${name}" :value="o.value" :checked="(',' + ${name} + ',').indexOf(',' + o.value + ',') >= 0"/>{{o.label}}</label>
</#if>
</p>
