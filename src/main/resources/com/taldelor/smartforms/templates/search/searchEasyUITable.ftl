<#-- 检索页(EasyUI式, viewType=1)的开头: 外框与查询表单; SearchQueryTag补上条件、按钮和</form>, SearchViewTag补上</div> -->
<div id="searchView${index}" style="${cssstyle}">
<#include "searchScript.ftl">
<form id="${form}" onsubmit="searchInfo${index}(1); return false;">
<input type="hidden" name="index" value="${index?html}"/>
<input type="hidden" name="acl" value="${(acl!'')?html}"/>
<input type="hidden" name="cls" value="${(cls!'')?html}"/>
<input type="hidden" name="order" value="${(order!'')?html}"/>
<input type="hidden" name="viewType" value="${(viewType!'1')?html}"/>
<input type="hidden" name="rows" value="${rows?c}"/>
<input type="hidden" name="page" value="1"/>
<input type="hidden" name="columns" id="columns" value=""/>
