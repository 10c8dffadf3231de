<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>业务面板显示规则</h2>
<p>应用库 &gt; 表单 &gt; 业务面板（需为面板的责任角色成员，或 dataadmin 角色成员）。点击应用展开表单，点击面板配置其显示规则。</p>
<ul id="tree"></ul>
<script>
function node(r, parent) {
    var li = document.createElement('li');
    li.textContent = r.text + ' ';
    parent.appendChild(li);
    return li;
}
sf.post('/console/panelBizctrl/getMenuById.action', {parentId: '0'}).then(function (apps) {
    if (!Array.isArray(apps)) { document.getElementById('tree').textContent = '读取失败：当前用户不属于任何角色？'; return; }
    apps.forEach(function (app) {
        var li = node(app, document.getElementById('tree'));
        var a = document.createElement('a'); a.href = ctx + '/console/panelBizctrl/content.xsp?appId=' + encodeURIComponent(app.id); a.textContent = '[应用字段]'; li.appendChild(a);
        var ul = document.createElement('ul'); li.appendChild(ul);
        sf.post('/console/panelBizctrl/getMenuById.action', {parentId: app.id}).then(function (forms) {
            (forms || []).forEach(function (form) {
                var fl = node(form, ul);
                var fa = document.createElement('a'); fa.href = ctx + '/console/panelBizctrl/content.xsp?formId=' + encodeURIComponent(form.id); fa.textContent = '[表单字段]'; fl.appendChild(fa);
                var pl = document.createElement('ul'); fl.appendChild(pl);
                (form.children || []).forEach(function (p) {
                    var l = document.createElement('li');
                    l.innerHTML = '<a href="' + ctx + '/console/panelBizctrl/panelConfigIndex.xsp?bizPanelId=' + encodeURIComponent(p.id) + '">' + sf.esc(p.text) + '</a>';
                    pl.appendChild(l);
                });
            });
        });
    });
});
</script>
</body></html>
