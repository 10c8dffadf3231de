<#-- TableV2Tag: 动态表格V2; 行数据以JSON写入隐藏域 ${dataName}, 保存格式写入 ${saveFmtName}; 客户端见 scripts/formctrl/tablev2.js -->
<#if addTableScripts == "true"><script src="${ctxPath}scripts/formctrl/tablev2.js"></script></#if>
<input type="hidden" id="${dataId}" name="${dataName}" value=""/>
<input type="hidden" name="${saveFmtName}" value="${saveFmt}"/>
<table id="${tableId}" class="${cssClass}" style="${cssStyle}" border="1">
${tableContent}
</table>
<div><button type="button" id="${tableId}_newbtn">新增</button></div>
<script>
smartformsTableV2('${tableId?js_string}', {dataId: '${dataId?js_string}', tpl: '${tbodyTplHtml?js_string}', rows: ${tableData}, incRowNum: ${incRowNum?c},
    serverRender: ${serverRender}, autoId: '${autoIncreaseId}' === 'enabled', afterRender: '${afterRender?js_string}'});
</script>
