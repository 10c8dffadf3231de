<#-- FormDocumentSearchTag: 表单(${formId})文档的查询报表; 条件为标签体中的 FormDocSearchConditionTag, 数据取自 /console/formDocSearch/search -->
<div id="${id}_frame" style="${csstyle}">
${searchFormHead}
<div id="${id}_conds">
${advconds}
<#if tableFieldList?has_content><select id="${id}_showtype"><option value="details">明细</option><option value="summary">汇总</option></select></#if>
<button type="button" id="${id}_search">查询</button> <button type="button" id="${id}_reset">重置</button>
</div>
${searchFormBody}
<table id="${id}_grid" style="${bodyCsstyle!}" border="1">
<thead><tr><#list formFieldList as f><th>${(f.fieldDescr?has_content)?then(f.fieldDescr, f.fieldName)}</th></#list><#list tableFieldList as f><th>${(f.fieldDescr?has_content)?then(f.fieldDescr, f.fieldName)}</th></#list></tr></thead>
<tbody></tbody>
</table>
<div id="${id}_pager"></div>
<select id="${id}_rows"><#list pageList?remove_beginning("[")?remove_ending("]")?split(",") as n><option>${n?trim}</option></#list></select>
</div>
<script>
(function () {
    var ctx = '${ctxpath?js_string}', conds = ${ctrlAdvProps}, formFields = ${jayFormFields}, tableFields = ${jayTableFields};
    var colfmter = <#if colfmter??>${colfmter}<#else>{}</#if>, page = 1;
    var cols = formFields.concat(tableFields).map(function (f) { return f.fieldName; });
    var tablecols = {};
    tableFields.forEach(function (f) { (tablecols[f.tableId] = tablecols[f.tableId] || []).push(f.fieldName); });
    function call(fn) { var f = fn && window[fn]; return typeof f === 'function' ? f.apply(null, Array.prototype.slice.call(arguments, 1)) : undefined; }
    function esc(s) { return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c]; }); }
    /* 条件值: 复选框为数组, 其它取控件的值; like 条件不含%时前后加% */
    function advConditions() {
        return conds.map(function (c) {
            var els = Array.prototype.slice.call(document.getElementsByName(c.name)), value;
            if (els.length && els[0].type === 'checkbox') { value = els.filter(function (e) { return e.checked; }).map(function (e) { return e.value; }); }
            else { value = els.length ? els[0].value : ''; }
            if (c.operator === 'like' && value && value.indexOf('%') < 0) { value = '%' + value + '%'; }
            return {name: c.name, qname: c.qname, operator: c.operator, value: value};
        });
    }
    function search(p) {
        page = p || 1;
        var adv = advConditions();
        if (call('${(beforeSearchFn!)?js_string}', adv) === false) { return; }
        var showtype = document.getElementById('${id}_showtype');
        var params = {formId: '${formId?js_string}', formcols: formFields.map(function (f) { return f.fieldName; }).join(','),
            tablecols: JSON.stringify(tablecols), dataShowType: showtype ? showtype.value : 'summary', advConditions: JSON.stringify(adv),
            page: page, rows: document.getElementById('${id}_rows').value,
            queryEngine: '${(queryEngine!)?js_string}', rowsFilter: '${(rowsFilter!)?js_string}'};
        fetch(ctx + 'console/formDocSearch/search.xsp', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: new URLSearchParams(params).toString()})
            .then(function (r) { return r.json(); })
            .then(function (json) {
                if (!json.state) { alert(json.msg); return; }
                document.querySelector('#${id}_grid tbody').innerHTML = json.rows.map(function (row) {
                    return '<tr>' + cols.map(function (c) {
                        var v = colfmter[c] ? call(colfmter[c], row[c], row) : esc(row[c]);
                        return '<td>' + (v == null ? '' : v) + '</td>';
                    }).join('') + '</tr>';
                }).join('');
                var pages = Math.max(1, Math.ceil(json.total / params.rows)), pager = document.getElementById('${id}_pager');
                pager.innerHTML = '共' + json.total + '条 ';
                for (var i = 1; i <= pages; i++) {
                    var a = document.createElement('a');
                    a.href = 'javascript:;';
                    a.textContent = i + ' ';
                    a.style.fontWeight = i === page ? 'bold' : 'normal';
                    a.onclick = (function (n) { return function () { search(n); }; })(i);
                    pager.appendChild(a);
                }
                call('${(afterLoad!)?js_string}', json);
            });
    }
    call('${(beforeLoad!)?js_string}');
    document.getElementById('${id}_search').onclick = function () { search(1); };
    document.getElementById('${id}_rows').onchange = function () { search(1); };
    document.getElementById('${id}_reset').onclick = function () {
        conds.forEach(function (c) { Array.prototype.forEach.call(document.getElementsByName(c.name), function (e) { if (e.type === 'checkbox') { e.checked = false; } else { e.value = ''; } }); });
    };
    search(1);
})();
</script>
