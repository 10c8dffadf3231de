<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>代码检索</h2>
<p>在索引 codeinfo 中检索表单和子表单的代码(表单保存时经MQTT主题 CodeSearchCreateService 送去建索引)。</p>
<form id="q" onsubmit="search(1); return false;">
    <input type="hidden" name="page" value="1"/><input type="hidden" name="rows" value="20"/>
    代码关键字 <input name="Keyword" size="40"/> <button>检索</button>
</form>
<div id="result"></div>
<table id="hits" border="1"></table>
<script>
function search(page) {
    var f = document.getElementById('q');
    f.elements['page'].value = page;
    sf.post('/console/searchCode/getSearchInfo.xsp', f).then(function (d) {
        sf.show(d.state === false ? '检索失败: ' + d.msg : '共 ' + d.total + ' 条');
        var h = '<tr><th>名称</th><th>类型</th><th>应用</th><th>创建</th><th>更新</th></tr>';
        (Array.isArray(d.rows) ? d.rows : []).forEach(function (r) {
            var name = sf.esc(r.formName);
            if (r.type === 'form') { name = '<a href="' + ctx + '/console/detform/modify/' + sf.esc(r.appId) + '/' + sf.esc(r.formId) + '.xsp">' + name + '</a>'; }
            h += '<tr><td>' + name + '</td><td>' + sf.esc(r.type) + '</td><td>' + sf.esc(r.appName || '') + '</td><td>'
                + sf.esc(r.createTime) + '</td><td>' + sf.esc(r.updateTime) + '</td></tr>';
        });
        document.getElementById('hits').innerHTML = h;
    });
}
</script>
</body></html>
