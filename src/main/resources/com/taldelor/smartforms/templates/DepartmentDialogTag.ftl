<#-- DepartmentDialogTag: ${name} 保存所选部门名称, ${name}_deptNum 保存 部门名称(部门编号); 列表取自 /console/department/shows -->
<span id="${id}_dialog">
<input type="text" id="${id}" name="${name}" value="${deptName!}" class="${cssclass!}" style="${cssstyle!}" readonly="readonly"/>
<input type="hidden" id="${id}_deptNum" name="${name}_deptNum" value="${deptNum!}"/>
<button type="button" id="${id}_btn">选择部门</button>
<select id="${id}_list" multiple="multiple" style="display:none"></select>
</span>
<script>
(function () {
    var list = document.getElementById('${id}_list');
    document.getElementById('${id}_btn').onclick = function () {
        fetch('${contextPath}/console/department/shows.xsp', {method: 'POST'})
            .then(function (r) { return r.json(); })
            .then(function (rows) {
                var chosen = document.getElementById('${id}_deptNum').value;
                list.innerHTML = '';
                (rows || []).forEach(function (d) {
                    var num = d.deptNum, o = new Option(d.deptName, num);
                    o.selected = chosen.indexOf('(' + num + ')') >= 0;
                    list.appendChild(o);
                });
                list.style.display = '';
            });
    };
    list.onchange = function () {
        var names = [], nums = '';
        for (var i = 0; i < list.options.length; i++) {
            var o = list.options[i];
            if (o.selected) { names.push(o.text); nums += o.text + '(' + o.value + ');'; }
        }
        document.getElementById('${id}').value = names.join(';');
        document.getElementById('${id}_deptNum').value = nums;
    };
})();
</script>
