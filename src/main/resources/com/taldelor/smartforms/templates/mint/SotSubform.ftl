<#-- 移动端(Vue)表单的子表单 ${formname}: 子控件追加在此元素内 -->
<fieldset id="${id!formname!}"><legend>${label!formname!}</legend></fieldset>
