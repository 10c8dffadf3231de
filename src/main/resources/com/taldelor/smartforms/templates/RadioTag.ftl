<#-- RadioTag: 选中项的文字写入 RadioTag 输出的隐藏域 ${displayField}, 随表单保存用于阅读态回显 -->
<script>
(function () {
    var boxes = document.getElementsByName('${name!}'), text = document.getElementById('${displayField!}');
    function sync() {
        var t = [];
        for (var i = 0; i < boxes.length; i++) { if (boxes[i].checked && boxes[i].nextSibling) { t.push(boxes[i].nextSibling.textContent); } }
        text.value = t.join(';');
    }
    for (var i = 0; i < boxes.length; i++) { boxes[i].addEventListener('change', sync); }
    sync();
})();
</script>
