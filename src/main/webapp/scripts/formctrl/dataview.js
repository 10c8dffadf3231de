/* 表单页面共用脚本: 数据视图控件(DataViewTag)的查询与渲染。
 * DataViewColumnTag 输出行模板 <script type="text/x-jsrender"> (写法 {{:字段}} 与 {{:~函数(字段)}}) 并以 $.views.helpers 登记格式函数;
 * dataViewRenderDataQuery 把 /console/dataViewTag/view 的结果按模板画进表格并画出分页 */
(function ($) {
    if (!$) { return; }
    var helpers = {};
    $.views = $.views || {helpers: function (h) { $.extend(helpers, h); }};
    function esc(s) { return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c]; }); }
    function render(tmpl, row) {
        return tmpl.replace(/\{\{:\s*(~(\w+)\()?\s*(\w+)\s*\)?\s*\}\}/g, function (m, call, fn, field) {
            var v = row[field];
            return esc(call && typeof helpers[fn] === 'function' ? helpers[fn](v, row) : v);
        });
    }
    window.dataViewRenderDataQuery = function (url, tmplId, tableId, params, pagetoolId) {
        $.post(url, params, function (json) {
            var tmpl = $('#' + tmplId).html() || '', rows = (json && json.data) || [];
            if (json && json.state === false) { alert(json.msg); }
            $('#' + tableId + ' tbody').html(rows.map(function (r) { return render(tmpl, r); }).join(''));
            $('#' + pagetoolId + '_count').text(json.totalCount || 0);
            var pages = json.pagecout || 1, page = params.page || 1, tool = $('#' + pagetoolId).empty();
            for (var p = 1; p <= pages; p++) {
                $('<li class="page"><a href="javascript:;"></a></li>').find('a').text(p).css('font-weight', p === page ? 'bold' : 'normal')
                    .data('p', p).click(function () { params.page = $(this).data('p'); dataViewRenderDataQuery(url, tmplId, tableId, params, pagetoolId); }).end().appendTo(tool);
            }
        }, 'json');
    };
})(window.jQuery);

/* SQL视图控件(SqlDataViewTag): 以SqlViewColumnTag定义的列与queryParams()的查询参数取 /console/sqlViewTag/view 的一页数据, 画成表格与分页 */
var sqlViewColumns = {};
function sqlViewRender(url, holderId, columns, viewType, page) {
    var rows = 10, holder = document.getElementById(holderId);
    if (columns) { sqlViewColumns[holderId] = Array.isArray(columns[0]) ? columns[0] : columns; }
    var cols = (sqlViewColumns[holderId] || []).filter(function (c) { return String(c.hidden) !== 'true'; });
    var params = viewType === '2' ? queryParams({pageNumber: page, pageSize: rows}) : $.extend(queryParams(), {page: page, rows: rows});
    $.post(url, params, function (json) {
        var data = json.rows || json.content || [], total = json.total || json.totalElements || 0;
        if (json.state === false) { alert(json.msg); }
        var table = holder.tagName === 'TABLE' ? holder : (holder.querySelector('table') || holder.appendChild(document.createElement('table')));
        table.border = 1;
        $(table).empty().append($('<thead><tr></tr></thead>').find('tr').append(cols.map(function (c) { return $('<th>').text(c.title); })).end());
        var body = $('<tbody>').appendTo(table);
        data.forEach(function (r, i) {
            $('<tr>').append(cols.map(function (c) {
                var v = r[c.field];
                return typeof c.formatter === 'function' ? $('<td>').html(c.formatter(v, r, i)) : $('<td>').text(v == null ? '' : v);
            })).appendTo(body);
        });
        var pager = $(holder).next('.sqlview-pager');
        if (!pager.length) { pager = $('<div class="sqlview-pager">').insertAfter(holder); }
        pager.text('共' + total + '条 ');
        for (var p = 1; p <= Math.max(1, Math.ceil(total / rows)); p++) {
            $('<a href="javascript:;">').text(p + ' ').css('font-weight', p === page ? 'bold' : 'normal').data('p', p)
                .click(function () { sqlViewRender(url, holderId, null, viewType, $(this).data('p')); }).appendTo(pager);
        }
    }, 'json');
}
