<#-- 移动端(Vue)表单的单选/下拉: 选项取自 Vue 数据 ${name}_options, 值绑定到 ${name} -->
<p><span>${title!}</span>
<#if name?has_content>
<label v-for="o in mintctrl_static_options.${name}_options"><input type="radio" name="${name}" :value="o.value" v-model="${name}"/>{{o.label}}</label>
</#if>
</p>
