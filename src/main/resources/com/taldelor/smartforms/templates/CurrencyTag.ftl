<#-- CurrencyTag: 显示框 format_${id} 显示千分位金额, 隐藏域 ${id} 保存数值 -->
<script>
(function () {
    var raw = document.getElementById('${id!}'), fmt = document.getElementById('format_${id!}'), toFixed = ${toFixed!0};
    function format(v) {
        var n = parseFloat(String(v).replace(/,/g, ''));
        if (isNaN(n)) { return ''; }
        var parts = n.toFixed(toFixed).split('.');
        parts[0] = parts[0].replace(/\B(?=(\d{3})+(?!\d))/g, ',');
        return parts.join('.');
    }
    fmt.value = format(raw.value);
    fmt.addEventListener('change', function () { raw.value = String(fmt.value).replace(/,/g, ''); fmt.value = format(raw.value); });
})();
</script>
