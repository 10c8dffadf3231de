<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>表单设计器</h2>
<p>选择控件插入到下面的表单内容中, 复制到表单的"表单内容"保存即可。</p>
<%@ include file="/WEB-INF/views/designer/palette.jspf" %>
<textarea id="designContent" rows="16" cols="100"></textarea>
<script>var palTarget = 'designContent';</script>
</body></html>
