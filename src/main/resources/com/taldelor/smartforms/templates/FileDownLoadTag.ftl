<#-- FileDownloadTag: 文档的附件列表(/console/file/getDownloadAttachment), 下载、打开、预览(officeView)、删除(deleteAttachment); displayAttachment_${id}() 重新载入 -->
<table id="${id}" class="${cssclass}" style="${cssstyle}" border="1">
<thead><tr><#list titles as t><th>${t}</th></#list><#if optrcolumn != "disabled"><th>操作</th></#if></tr></thead>
<tbody></tbody>
</table>
<script>
function displayAttachment_${id}() {
    var ctx = '${contextPath?js_string}', cols = [<#list columnsArray as c>'${c?js_string}'<#sep>,</#list>];
    var folder = ${folder};
    var body = document.querySelector('#${id} tbody');
    function esc(s) { return String(s == null ? '' : s).replace(/[&<>"']/g, function (c) { return {'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;'}[c]; }); }
    fetch(ctx + '/console/file/getDownloadAttachment.xsp', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
        body: new URLSearchParams({docUid: '${(documentId!)?js_string}', folder: folder}).toString()})
        .then(function (r) { return r.json(); })
        .then(function (rows) {
            body.innerHTML = rows.map(function (r) {
                var id = encodeURIComponent(r.attachmentId), ops = '';
                <#if optrcolumn != "disabled">
                <#if downbtn != "disabled">ops += ' <a href="' + ctx + '/console/file/download.xsp?attachmentId=' + id + '">${downbtnkey}</a>';</#if>
                <#if downopenbtn != "disabled">ops += ' <a target="_blank" href="' + ctx + '/console/file/download.xsp?fileOpen=1&attachmentId=' + id + '">${downopenbtnkey}</a>';</#if>
                <#if officeView == "enabled">ops += ' <a target="_blank" href="' + ctx + '/console/file/officeView.xsp?attachmentId=' + id + '">${officeViewKey}</a>';</#if>
                <#if delete == "true" && delbtn != "disabled">if (r.delDisplay && r.delDisplay !== '--') { ops += ' <a href="#" data-del="' + esc(r.attachmentId) + '">${delbtnkey}</a>'; }</#if>
                ops = '<td>' + ops + '</td>';
                </#if>
                return '<tr>' + cols.map(function (c) { return '<td>' + esc(r[c]) + '</td>'; }).join('') + ops + '</tr>';
            }).join('');
            body.querySelectorAll('a[data-del]').forEach(function (a) {
                a.onclick = function (e) {
                    e.preventDefault();
                    fetch(ctx + '/console/file/deleteAttachment.xsp', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'},
                        body: 'attachmentId=' + encodeURIComponent(a.getAttribute('data-del'))})
                        .then(function (r) { return r.json(); })
                        .then(function (json) {
                            if (!json.state) { alert(json.msg); }
                            displayAttachment_${id}();
                            <#if delCallBack?has_content>if (typeof window['${delCallBack?js_string}'] === 'function') { window['${delCallBack?js_string}'](json); }</#if>
                        });
                };
            });
        });
}
displayAttachment_${id}();
</script>
