<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>系统元数据: <c:out value="${cataName}"/></h2>
<p>分类ID: <c:out value="${metaCataId}"/> | <a href="${ctx}/console/systemMeta/index.xsp">返回分类</a></p>
名称 <input id="q"> <button type="button" onclick="load()">查询</button>
<table id="list" border="1"></table>
<p>点击一行编辑；勾选后可导出或复制。</p>
<form id="f" onsubmit="sf.post('/console/systemMeta/createOrUpdate.action', this).then(sf.show).then(load); return false;">
    ID <input name="metaId" readonly> 名称 <input name="metaName"> 值 <input name="metaValue"> 描述 <input name="description">
    <input type="hidden" name="metaCataId" value="<c:out value='${metaCataId}'/>">
    <button>保存</button> <button type="reset">新建</button>
</form>
<p>
    <button type="button" onclick="location.href = ctx + '/console/systemMeta/export.action?metaCataId=' + encodeURIComponent(cata) + (selected().length ? selected() : all()).map(function (id) { return '&metaIds[]=' + encodeURIComponent(id); }).join('')">导出Excel(未勾选则全部)</button>
    复制所选到分类 <input id="to" size="40"> <button type="button" onclick="sf.post('/console/systemMetaCata/metaDataCopyTo.action', {oCataId: cata, metaIds: JSON.stringify(selected()), copyToCataId: document.getElementById('to').value}).then(sf.show)">复制</button>
</p>
<form onsubmit="var d = new FormData(this); fetch(ctx + '/console/systemMeta/import.action', {method: 'POST', body: d}).then(function (r) { return r.text(); }).then(sf.show).then(load); return false;">
    导入Excel(导出的格式) <input type="file" name="file"><input type="hidden" name="importMetaCataId" value="<c:out value='${metaCataId}'/>"> <button>导入</button>
</form>
<h3>分类责任人</h3>
<form id="o" onsubmit="sf.post('/console/systemMeta/createOrUpdateOwner.action', this).then(sf.show).then(owners); return false;">
    人员(格式 姓名(编号);…) <input name="owners_people_value_num" size="50"> 角色(格式 名称(编号);…) <input name="owners_role_value_num" size="50">
    <input type="hidden" name="metaCataId" value="<c:out value='${metaCataId}'/>"> <button>保存责任人</button>
</form>
<pre id="owners"></pre>
<pre id="result"></pre>
<script>
var f = document.getElementById('f'), cata = f.metaCataId.value;
function all() { var v = []; document.querySelectorAll('#list input.sel').forEach(function (c) { v.push(c.value); }); return v; }
function selected() { var v = []; document.querySelectorAll('#list input.sel:checked').forEach(function (c) { v.push(c.value); }); return v; }
function owners() {
    sf.post('/console/systemMeta/getOwnersData.action', {cataId: cata}).then(function (j) {
        var o = document.getElementById('o'); o.owners_people_value_num.value = j.userIds || ''; o.owners_role_value_num.value = j.roleIds || '';
        document.getElementById('owners').textContent = '人员: ' + (j.userNames || '') + '  角色: ' + (j.roleNames || '');
    });
}
function load() {
    sf.load('/console/systemMeta/findByPage.action', {page: 1, rows: 100, metaCataId: cata, metaName: document.getElementById('q').value}, 'list',
        ['metaId', 'metaName', 'metaValue', 'description', 'updateTime'], 'metaId', function (id) {
        sf.post('/console/systemMeta/delete.action', {metaIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            if (i > 0) {
                var r = rows[i - 1];
                tr.insertCell(0).innerHTML = '<input type="checkbox" class="sel" value="' + sf.esc(r.metaId) + '">';
                tr.cells[1].onclick = function () { ['metaId', 'metaName', 'metaValue', 'description'].forEach(function (k) { f[k].value = r[k] || ''; }); };
            } else { tr.insertCell(0); }
        });
    });
}
load(); owners();
</script>
</body></html>
