<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>文档预览</h2>
<p><a href="${ctx}/console/file/viewPdf/${fn:escapeXml(attachmentId)}.xsp">下载PDF</a></p>
<iframe id="pdf" style="width:100%;height:85vh" title="pdf"></iframe>
<script>
/* viewPdf 以附件原类型返回PDF内容, 这里按 application/pdf 交给浏览器显示 */
fetch(ctx + '/console/file/viewPdf/${fn:escapeXml(attachmentId)}.xsp').then(function (r) { return r.blob(); })
    .then(function (b) { document.getElementById('pdf').src = URL.createObjectURL(new Blob([b], {type: 'application/pdf'})); });
</script>
</body></html>
