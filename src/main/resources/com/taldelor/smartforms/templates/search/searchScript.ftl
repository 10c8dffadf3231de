<#-- 检索标签共用脚本(searchEasyUITable.ftl/searchBootstrapTable.ftl引入): 查询${form}、画结果表和翻页 -->
<script>
/* 标签输出的脚本用到 $(fn)、$('#id').val()/keydown()/datepicker(): 页面没有jQuery时的最小替代 */
if (!window.$) {
    window.$ = function (a) {
        if (typeof a === 'function') {
            if (document.readyState === 'loading') { document.addEventListener('DOMContentLoaded', a); } else { a(); }
            return;
        }
        var els = [];
        try { els = /^#[^ .]+$/.test(a) ? [document.getElementById(a.substring(1))].filter(Boolean) : Array.prototype.slice.call(document.querySelectorAll(a)); } catch (e) { els = []; }
        return {
            val: function (v) { els.forEach(function (e) { e.value = v; }); return this; },
            keydown: function (f) { els.forEach(function (e) { e.addEventListener('keydown', f); }); return this; },
            datepicker: function () { return this; }
        };
    };
}
var sv${index} = {cols: []};
/* 列定义(SearchViewColumnTag): EasyUI式传[[列]], Bootstrap式传[列] */
function datagrid(columns) {
    sv${index}.cols = Array.isArray(columns[0]) ? columns[0] : columns;
    searchInfo${index}(1);
}
function form2Json(formId, params) {
    var o = {};
    new FormData(document.getElementById(formId)).forEach(function (v, k) { o[k] = v; });
    Object.keys(params || {}).forEach(function (k) { o[k] = params[k]; });
    return o;
}
function searchInfo${index}(page) {
    var f = document.getElementById('${form}');
    f.elements['page'].value = page || 1;
    fetch('${pageContext}/console/searchConfig/getSearchContent.xsp', {method: 'POST',
        headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(new FormData(f)).toString()})
        .then(function (r) { return r.json(); })
        .then(function (d) { render${index}(d, f.elements['page'].value * 1, f.elements['rows'].value * 1); });
}
function resetValue${index}() {
    document.getElementById('${form}').reset();
    searchInfo${index}(1);
}
function render${index}(d, page, rows) {
    var esc = function (s) { return String(s === null || s === undefined ? '' : s).replace(/[&<>"']/g, function (c) { return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c]; }); };
    var list = Array.isArray(d.rows) ? d.rows : (Array.isArray(d.content) ? d.content : []);
    var total = (d.totalElements !== undefined ? d.totalElements : d.total) * 1 || 0;
    var f = document.getElementById('${form}');
    var t = document.getElementById('table_list${index}');
    if (!t) {
        t = document.createElement('table');
        t.id = 'table_list${index}';
        f.parentNode.insertBefore(t, f.nextSibling);
    }
    t.border = 1;
    var cols = sv${index}.cols.filter(function (c) { return !c.hidden; });
    var html = '<tr>' + cols.map(function (c) { return '<th>' + esc(c.title) + '</th>'; }).join('') + '</tr>';
    list.forEach(function (r, i) {
        html += '<tr>' + cols.map(function (c) {
            var v = r[c.field];
            return '<td>' + (typeof c.formatter === 'function' ? c.formatter(v, r, i) : esc(typeof v === 'object' && v !== null ? JSON.stringify(v) : v)) + '</td>';
        }).join('') + '</tr>';
    });
    t.innerHTML = html;
    var pages = Math.max(1, Math.ceil(total / (rows || 1)));
    var p = document.getElementById('pager${index}');
    if (!p) {
        p = document.createElement('div');
        p.id = 'pager${index}';
        t.parentNode.insertBefore(p, t.nextSibling);
    }
    p.innerHTML = '共 ' + total + ' 条, 第 ' + page + '/' + pages + ' 页 '
        + (page > 1 ? '<button type="button" onclick="searchInfo${index}(' + (page - 1) + ')">上一页</button>' : '')
        + (page < pages ? '<button type="button" onclick="searchInfo${index}(' + (page + 1) + ')">下一页</button>' : '');
}
</script>
