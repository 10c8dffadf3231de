<#-- 按字段布局生成表单内容的一项: DetFormDefineService.getRowData -->
<div class="fitem">
<span class="title">${title!}</span>
<div class="content"><sot:${type!"textfield"} id="${id!}" name="${name!}" value="${value!}" title="${title!}" cssclass="${cssclass!}" cssstyle="${cssstyle!}" ${extends!}/></div>
</div>
