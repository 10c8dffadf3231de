<#-- FileUploadTag: 选择文件即上传到 /console/file/upload (chunked=enabled 时分块上传 /console/file/breakpoint/*), 后缀不在 suffixes 中的文件不上传 -->
<span id="${id}_upload">
<input type="file" id="${id}_file" multiple="multiple" style="display:none"<#if suffixesTip?trim != ""> accept="<#list suffixesTip?split(",") as s><#if s?trim != "">${s?trim?starts_with(".")?then("", ".")}${s?trim}<#sep>,</#if></#list>"</#if>/>
<button type="button" id="${id}" name="${name}" class="${cssclass}" style="${cssstyle}min-width:${width}px;height:${height}px">${value?has_content?then(value, "上传")}</button>
<span id="${id}_msg"></span>
</span>
<script>
(function () {
    var ctx = '${contextPath?js_string}', docUid = '${(documentId!)?js_string}', encrypt = '${encrypt?js_string}';
    var chunked = '${chunked?js_string}' === 'enabled', chunkSize = 1024 * 1024;
    var suffixes = '${suffixesTip?trim?js_string}'.split(',').map(function (s) { return s.trim().replace(/^\./, '').toLowerCase(); }).filter(String);
    var input = document.getElementById('${id}_file'), msg = document.getElementById('${id}_msg');
    document.getElementById('${id}').onclick = function () { input.click(); };
    function post(url, data) {
        var fd = new FormData();
        Object.keys(data).forEach(function (k) {
            if (k === 'file') { fd.append(k, data[k], data.name); } else if (k !== 'name') { fd.append(k, data[k]); }
        });
        return fetch(ctx + url, {method: 'POST', body: fd}).then(function (r) { return r.text(); })
            .then(function (t) { try { return JSON.parse(t); } catch (e) { return t; } });
    }
    function done(json) {
        ${downloadid}
        <#if callback?has_content>if (typeof window['${callback?js_string}'] === 'function') { window['${callback?js_string}'](json); }</#if>
        return json;
    }
    function uploadWhole(file, folder) {
        return post('/console/file/upload.xsp', {file: file, name: file.name, docUid: docUid, folder: folder, encrypt: encrypt});
    }
    /* 分块: 已有的分块(checkChunk)跳过, 全部上传后合并 */
    function uploadChunks(file, folder) {
        var id = ('f' + file.name + file.size + file.lastModified).split('').reduce(function (h, c) { return (h * 31 + c.charCodeAt(0)) >>> 0; }, 7).toString(16) + file.size.toString(16);
        var count = Math.max(1, Math.ceil(file.size / chunkSize)), i = 0;
        function next() {
            if (i >= count) { return post('/console/file/breakpoint/merge.xsp', {action: 'mergeChunks', fileMd5: id, docUid: docUid}).then(function () { return {state: true, name: file.name}; }); }
            var blob = file.slice(i * chunkSize, Math.min(file.size, (i + 1) * chunkSize));
            return post('/console/file/breakpoint/merge.xsp', {action: 'checkChunk', fileMd5: id, docUid: docUid, chunk: i, chunkSize: blob.size}).then(function (c) {
                return c && c.ifExist === 1 ? null : post('/console/file/breakpoint/upload.xsp', {file: blob, name: file.name, docUid: docUid, folder: folder, encrypt: encrypt, chunk: i, fileMd5: id});
            }).then(function () { i++; return next(); });
        }
        return next();
    }
    input.onchange = function () {
        var folder = ${folder};
        var files = Array.prototype.slice.call(input.files), texts = [];
        var chain = Promise.resolve();
        files.forEach(function (file) {
            var ext = file.name.indexOf('.') > 0 ? file.name.substring(file.name.lastIndexOf('.') + 1).toLowerCase() : '';
            if (suffixes.length && suffixes.indexOf(ext) < 0) {
                texts.push(file.name + ': 只允许上传后缀名为${suffixesTip?trim?js_string}的文件');
                return;
            }
            chain = chain.then(function () { return chunked ? uploadChunks(file, folder) : uploadWhole(file, folder); })
                .then(function (json) { texts.push(file.name + (json && json.state ? ': 上传成功' : ': 上传失败 ' + (json && json.msg || ''))); return done(json); });
        });
        chain.then(function () { msg.textContent = texts.join('; '); input.value = ''; });
    };
})();
</script>
