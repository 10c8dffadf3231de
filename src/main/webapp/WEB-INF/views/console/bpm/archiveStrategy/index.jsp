<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>流程实例归档策略</h2>
<p>策略以定时任务登记到调度服务（BPM全局配置的调度服务地址）。</p>
<table id="strategies" border="1"></table>
<h3>新增 / 修改</h3>
<form id="stForm" onsubmit="save(this); return false;">
<input type="hidden" name="strategyId"/>
<table>
<tr><td>名称</td><td><input name="strategyName"/></td></tr>
<tr><td>启用</td><td><select name="isEnabled"><option>on</option><option>off</option></select></td></tr>
<tr><td>同时归档关注记录</td><td><select name="archivedWithFollowed"><option>no</option><option>yes</option></select></td></tr>
<tr><td>运行方式</td><td><select name="runScheduleType"><option value="daynum">每隔几天</option><option value="cron">Crontab表达式</option></select></td></tr>
<tr><td>每隔天数 / 时间点</td><td><input name="runTimeSpan" size="3" value="1"/> 天 <input name="runTimePoint" size="5" value="2:30"/></td></tr>
<tr><td>Crontab表达式</td><td><input name="cronExpression" value="0 30 2 * * ?"/> <button type="button" onclick="preview(this.form)">预览运行时间</button></td></tr>
<tr><td>结束多少天后归档</td><td><input name="finishedDay" size="3" value="30"/></td></tr>
<tr><td>适用流程</td><td id="workflows"></td></tr>
</table>
<button type="submit">保存</button>
</form>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/bpm/archivestrategy/getstrategies.xsp', {page: 1, rows: 100}, 'strategies',
        ['strategyName', 'isEnabled', 'runScheduleType', 'cronExpression', 'finishedDay', 'scheduleJobId', 'strategyAssignJsonData', 'strategyId'], 'strategyId', function (id) {
        sf.post('/console/bpm/archivestrategy/deletestrategy.xsp', {strategyIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('strategies').rows;
        rows.forEach(function (r, i) {
            var b = document.createElement('button');
            b.type = 'button'; b.textContent = '编辑';
            b.onclick = function () {
                var f = document.getElementById('stForm');
                ['strategyId', 'strategyName', 'isEnabled', 'archivedWithFollowed', 'runScheduleType', 'runTimeSpan', 'runTimePoint', 'cronExpression', 'finishedDay'].forEach(function (k) {
                    if (r[k] !== null && r[k] !== undefined) { f[k].value = r[k]; } });
                var ids = JSON.parse(r.strategyAssignJsonData || '[]').map(function (a) { return a.workflowId; });
                f.querySelectorAll('input[name=wf]').forEach(function (c) { c.checked = ids.indexOf(c.value) >= 0; });
            };
            trs[i + 1].insertCell(-1).appendChild(b);
        });
    });
}
function save(f) {
    var data = {};
    new FormData(f).forEach(function (v, k) { if (k != 'wf') { data[k] = v; } });
    data.strategyAssigns = JSON.stringify(Array.prototype.map.call(f.querySelectorAll('input[name=wf]:checked'), function (c) { return {workflowId: c.value}; }));
    sf.post('/console/bpm/archivestrategy/savestrategy.xsp', data).then(sf.show).then(load);
}
function preview(f) { sf.post('/console/bpm/archivestrategy/previewCrontabPlan.xsp', {strCronExp: f.cronExpression.value, runCount: 5}).then(sf.show); }
sf.post('/console/bpm/processmeta/findByPage.xsp', {page: 1, rows: 1000}).then(function (j) {
    document.getElementById('workflows').innerHTML = sf.rows(j).map(function (m) {
        return '<label><input type="checkbox" name="wf" value="' + sf.esc(m.workflowId) + '"/>' + sf.esc(m.workflowName) + '</label> '; }).join('');
});
load();
</script>
</body></html>
