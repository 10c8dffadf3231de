<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>全文检索</h2>
<form id="q" onsubmit="search(1); return false;">
    <input type="hidden" name="page" value="1"/><input type="hidden" name="rows" value="10"/>
    <input name="keyword" size="40"/> <button>检索</button>
</form>
<div id="result"></div>
<ol id="hits"></ol>
<div id="pager"></div>
<script>
function search(page) {
    var f = document.getElementById('q');
    f.elements['page'].value = page;
    sf.post('/console/search/findSearchInfo.xsp', f).then(function (d) {
        sf.show(d.state === false ? '检索失败: ' + d.msg : '共 ' + d.totalElements + ' 条');
        var h = '';
        (d.content || []).forEach(function (hit) {
            var src = hit._source || {}, root = src.root || {};
            var title = root.docTitle ? root.docTitle.content : hit._id;
            h += '<li><a href="javascript:openHit(\'' + sf.esc(hit._id) + '\')">' + sf.esc(title) + '</a> ['
                + sf.esc(hit._index) + '/' + sf.esc(hit._type) + '] ' + sf.esc(src.createTime || '');
            Object.keys(hit.highlight || {}).forEach(function (k) {
                hit.highlight[k].forEach(function (s) { h += '<br/>' + sf.esc(k) + ': ' + sf.esc(s).replace(/&lt;(\/?)em&gt;/g, '<$1em>'); });
            });
            h += '</li>';
        });
        document.getElementById('hits').innerHTML = h;
        document.getElementById('pager').innerHTML = '第 ' + page + '/' + (d.totalPages || 1) + ' 页 '
            + (page > 1 ? '<button onclick="search(' + (page - 1) + ')">上一页</button>' : '')
            + (page < d.totalPages ? '<button onclick="search(' + (page + 1) + ')">下一页</button>' : '');
    });
}
/* 打开命中的文档: 从索引取文档所在应用, 进入文档编辑页 */
function openHit(id) {
    sf.post('/console/search/openPage.xsp', {id: id}).then(function (d) {
        var hit = d.hits && d.hits.hits[0];
        if (!hit) { sf.show('索引中没有该文档'); return; }
        var root = hit._source.root || {};
        location.href = ctx + '/console/datdoc/edit/' + (root.__appid ? root.__appid.content : '') + '/' + id + '.xsp';
    });
}
</script>
</body></html>
