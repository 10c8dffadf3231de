<#-- UserDialogTag: ${name} 保存所选人员姓名, ${name}_num 保存 姓名(工号); 列表取自 /console/user/shows -->
<span id="${id}_dialog">
<input type="text" id="${id}" name="${name}" value="${userName!}" class="${cssclass!}" style="${cssstyle!}" readonly="readonly"/>
<input type="hidden" id="${id}_num" name="${name}_num" value="${userId!}"/>
<input type="hidden" id="${id}_returnField" name="${id}_returnField" value="${returnFieldsValue!}"/>
<button type="button" id="${id}_btn">选择人员</button>
<select id="${id}_list" <#if single != "true">multiple="multiple"</#if> style="display:none"></select>
</span>
<script>
(function () {
    var list = document.getElementById('${id}_list');
    document.getElementById('${id}_btn').onclick = function () {
        fetch('${contextPath}/console/user/shows.xsp', {method: 'POST', headers: {'Content-Type': 'application/x-www-form-urlencoded'}, body: 'page=1&rows=200&deparmentId=0'})
            .then(function (r) { return r.json(); })
            .then(function (json) {
                var chosen = document.getElementById('${id}_num').value;
                list.innerHTML = '';
                (json.rows || []).forEach(function (u) {
                    var o = new Option(u.nickName || u.empName, u.empNum);
                    o.selected = chosen.indexOf('(' + u.empNum + ')') >= 0;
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
        document.getElementById('${id}_num').value = nums;
    };
})();
</script>
