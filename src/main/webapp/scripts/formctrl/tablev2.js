/* 动态表格V2(TableV2Tag)的客户端。行模板为标签体 tbody 的内容, 每条数据一组行;
 * 行内控件改名为 name＃行号(不作为文档字段提交), 各组行的数据以JSON数组写入隐藏域 __dyntab_v2_data__<id>, 顺序即行的顺序 */
function smartformsTableV2(tableId, opts) {
    var table = document.getElementById(tableId), body = table.tBodies[0] || table.createTBody();
    var hidden = document.getElementById(opts.dataId), seq = opts.incRowNum || 1, groups = [];
    var holder = document.createElement('tbody');
    holder.innerHTML = opts.tpl;
    var size = Math.max(1, holder.children.length);
    function fields(els) {
        var list = [];
        els.forEach(function (el) { list.push.apply(list, el.matches('input[name],select[name],textarea[name]') ? [el] : el.querySelectorAll('input[name],select[name],textarea[name]')); });
        return list;
    }
    function key(el) { return el.name.split('＃')[0]; }
    function sync() {
        hidden.value = JSON.stringify(groups.map(function (els) {
            var row = {};
            fields(els).forEach(function (el) {
                var k = key(el);
                if (el.type === 'checkbox') { row[k] = row[k] || []; if (el.checked) { row[k].push(el.value); } return; }
                if (el.type === 'radio') { if (el.checked) { row[k] = el.value; } return; }
                row[k] = el.multiple ? Array.prototype.filter.call(el.options, function (o) { return o.selected; }).map(function (o) { return o.value; }) : el.value;
            });
            return row;
        }));
    }
    function attach(els) {
        var last = els[els.length - 1], cell = last.cells ? last.cells[last.cells.length - 1] : last;
        var del = document.createElement('button');
        del.type = 'button';
        del.textContent = '删除';
        del.onclick = function () { groups.splice(groups.indexOf(els), 1); els.forEach(function (el) { el.parentNode.removeChild(el); }); sync(); };
        if (cell) { cell.appendChild(del); }
        groups.push(els);
    }
    function addRow(data) {
        var n = seq++;
        holder.innerHTML = opts.tpl;
        var els = Array.prototype.slice.call(holder.children);
        fields(els).forEach(function (el) {
            var k = key(el), v = data ? data[k] : undefined, vals = Array.isArray(v) ? v.map(String) : [v == null ? '' : String(v)];
            el.name = k + '＃' + n;
            if (opts.autoId && /\w+_\d+$/.test(el.id)) { el.id = el.id.replace(/\d+$/, n - 1); }
            if (el.type === 'checkbox' || el.type === 'radio') { el.checked = vals.indexOf(el.value) >= 0; }
            else if (el.tagName === 'SELECT') { Array.prototype.forEach.call(el.options, function (o) { o.selected = vals.indexOf(o.value) >= 0; }); }
            else if (data) { el.value = vals[0]; }
        });
        els.forEach(function (el) { body.appendChild(el); });
        attach(els);
    }
    if (opts.serverRender && opts.rows.length) {
        var rendered = Array.prototype.slice.call(body.children);
        for (var i = 0; i < rendered.length; i += size) { attach(rendered.slice(i, i + size)); }
    } else {
        body.innerHTML = '';
        opts.rows.forEach(addRow);
        if (!opts.rows.length) { addRow(null); }
    }
    table.addEventListener('input', sync);
    table.addEventListener('change', sync);
    document.getElementById(tableId + '_newbtn').onclick = function () { addRow(null); sync(); };
    if (table.closest('form')) { table.closest('form').addEventListener('submit', sync); }
    sync();
    if (opts.afterRender && typeof window[opts.afterRender] === 'function') { window[opts.afterRender](tableId, opts.rows); }
}
