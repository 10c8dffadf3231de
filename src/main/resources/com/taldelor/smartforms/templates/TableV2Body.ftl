<#-- TableBodyV2Tag: 动态表格V2的行模板, 每条数据一份 -->
<tbody>${bodyContent}</tbody>
