<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>代码编辑</h2>
<textarea id="code" rows="20" cols="100" spellcheck="false" style="font-family: monospace">function hello(name) {
    return 'hello ' + name;
}</textarea>
<p>行数: <span id="lines"></span></p>
<script>
var code = document.getElementById('code');
function count() { document.getElementById('lines').textContent = code.value.split('\n').length; }
/* Tab键缩进 */
code.onkeydown = function (e) {
    if (e.key === 'Tab') { e.preventDefault(); code.setRangeText('    ', code.selectionStart, code.selectionEnd, 'end'); count(); }
};
code.oninput = count;
count();
</script>
</body></html>
