<#-- TableHeadV2Tag: 动态表格V2的表头 -->
<thead>${headContent}</thead>
