<%@ include file="/WEB-INF/views/common/header.jspf" %>
<form id="q" onsubmit="load();return false;">姓名 <input name="name"/> <button>查询</button>
    <button type="button" onclick="ok()">确定</button> <span id="msg"></span></form>
<table id="list" border="1"></table>
<script>
/* 勾选用户 (单选时只取一个, 最多 maxCount 个, 0 为不限), 确定后交给上层的 choose */
var single = '<c:out value="${singleSelect}"/>' === 'true', max = parseInt('<c:out value="${maxCount}"/>' || '0', 10);
function ok() {
    var names = Array.from(document.querySelectorAll('#list input:checked')).map(function (c) { return c.value; });
    if (max > 0 && names.length > max) { msg.textContent = '最多选择 ' + max + ' 个'; return; }
    if (parent && parent.choose) { parent.choose(names); }
}
function load() {
    sf.load('/console/organizeMemb/organizetMember.action', {page: 1, rows: 200, name: q.name.value, organizeId: '<c:out value="${deparmentId}"/>'}, 'list', ['empName', 'nickName', 'email']).then(function (rows) {
        document.querySelectorAll('#list tr').forEach(function (tr, i) {
            tr.insertAdjacentHTML('afterbegin', i ? '<td><input type="' + (single ? 'radio' : 'checkbox') + '" name="u" value="' + sf.esc(rows[i - 1].empName) + '"/></td>' : '<th></th>');
        });
    });
}
load();
</script>
</body></html>
