<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>操作日志</h2>
<form id="q" onsubmit="load(); return false;">
从 <input type="text" name="sdate" value="${sdate}" size="10"/> 到 <input type="text" name="edate" value="${edate}" size="10"/>
类型 <select name="optrtype">
<option value="all">全部</option>
<option value="loginact">登录 loginact</option><option value="appact">应用库 appact</option><option value="formact">表单 formact</option>
<option value="subformact">子表单 subformact</option><option value="viewact">视图 viewact</option><option value="mimeact">附件类型 mimeact</option>
<option value="orgact">组织 orgact</option><option value="docacl">文档权限 docacl</option><option value="bpmrouting">流程 bpmrouting</option>
</select>
第 <input type="text" name="page" value="1" size="3"/> 页, 每页 <input type="text" name="rows" value="50" size="3"/>
<button type="submit">查询</button>
<button type="button" onclick="if (confirm('清除该时间段的日志？')) sf.post('/console/sysoptrlog/deleteLog.xsp', {sdate: this.form.sdate.value, edate: this.form.edate.value}).then(sf.show).then(load);">清除该时间段日志</button>
</form>
<p>共 <span id="total"></span> 条</p>
<table id="logs" border="1"></table>
<pre id="result"></pre>
<script>
function load() {
    var f = document.getElementById('q');
    sf.post('/console/sysoptrlog/getAllOptrLog.xsp', f).then(function (json) {
        document.getElementById('total').textContent = json.total;
        sf.table('logs', sf.rows(json), ['createTime', 'logType', 'logAction', 'operateMan', 'ipAddr']);
    });
}
load();
</script>
</body></html>
