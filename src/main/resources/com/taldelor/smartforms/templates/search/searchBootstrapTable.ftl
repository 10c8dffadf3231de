<#-- 检索看板(Bootstrap式)的开头: 外框与查询表单; SearchQueryTag补上条件、按钮、</form></div></div>和结果表格 -->
<#include "searchScript.ftl">
<div id="searchView${index}" style="${cssstyle}"><div>
<form id="${form}" onsubmit="searchInfo${index}(1); return false;">
<input type="hidden" name="index" value="${index?html}"/>
<input type="hidden" name="acl" value="${(acl!'')?html}"/>
<input type="hidden" name="cls" value="${(cls!'')?html}"/>
<input type="hidden" name="order" value="${(order!'')?html}"/>
<input type="hidden" name="viewType" value="${(viewType!'2')?html}"/>
<input type="hidden" name="rows" value="${rows?c}"/>
<input type="hidden" name="page" value="1"/>
<input type="hidden" name="columns" id="columns" value=""/>
