<#-- TableViewV2Tag: 另一文档动态表格的只读视图; 标签体 tbody 为行模板, 行内 name(或 data-field) 元素显示同名字段 -->
<table id="${tableId}" class="${cssClass}" style="${cssStyle}" border="1">
${tableContent}
</table>
<script>
(function () {
    var data = ${tableData}.viewData || [], body = document.querySelector('#${tableId} tbody') || document.getElementById('${tableId}').createTBody();
    var tpl = '${tbodyContent?js_string}';
    body.innerHTML = '';
    data.forEach(function (row) {
        var holder = document.createElement('tbody');
        holder.innerHTML = tpl;
        holder.querySelectorAll('[name],[data-field]').forEach(function (el) {
            var v = row[el.getAttribute('data-field') || el.getAttribute('name')];
            v = v == null ? '' : (Array.isArray(v) ? v.join(';') : v);
            if (/^(INPUT|SELECT|TEXTAREA)$/.test(el.tagName)) { el.value = v; el.disabled = true; } else { el.textContent = v; }
        });
        while (holder.firstChild) { body.appendChild(holder.firstChild); }
    });
})();
</script>
