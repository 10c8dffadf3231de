<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ include file="/WEB-INF/views/bpmportal/center/diagram.jspf" %>
<h2>我的流程图</h2>
<p><a href="${ctx}/console/diagram/createDiagram.xsp">新建流程图</a></p>
<table id="diagrams" border="1"></table>
<h3 id="title"></h3>
<svg id="dg"></svg>
<pre id="result"></pre>
<script>
function load() {
    sf.load('/console/diagram/listCreatedDiagram.xsp', {page: 1, rows: 100}, 'diagrams', ['diagramAltName', 'updateTime', 'diagramId'], 'diagramId', function (id) {
        sf.post('/console/diagram/deleteDiagram.xsp', {diagramIds: [id]}).then(sf.show).then(load);
    }).then(function (rows) {
        var trs = document.getElementById('diagrams').rows;
        rows.forEach(function (r, i) {
            var c = trs[i + 1].insertCell(-1);
            c.innerHTML = '<a href="' + ctx + '/console/diagram/createDiagram.xsp?diagramId=' + encodeURIComponent(r.diagramId) + '">编辑</a> <button type="button">查看</button>';
            c.querySelector('button').onclick = function () {
                document.getElementById('title').textContent = r.diagramAltName || '';
                diagram.draw(document.getElementById('dg'), diagram.parse(r.diagramData).model);
            };
        });
    });
}
load();
</script>
</body></html>
