/* 动态表格(v1)的客户端: TableTag 输出的 smartforms.formctrl.UIDataTable。
 * tbody 的第一行是行模板; 行内控件改名为 name＃行号(不作为文档字段提交), 行数据由 getData() 以JSON写入隐藏域 __dynamicTable__<id> */
var smartforms = window.smartforms || {};
smartforms.formctrl = smartforms.formctrl || {};
smartforms.formctrl.UIDataTable = function (tableId) {
    var self = this, table = document.getElementById(tableId), body = table.tBodies[0];
    var tpl = body.rows[0], seq = 1, data = [];
    var hidden = document.getElementById('__dynamicTable__' + tableId.substring(1));
    body.removeChild(tpl);
    function fields(tr) { return tr.querySelectorAll('input[name],select[name],textarea[name]'); }
    function key(el) { return el.name.split('＃')[0]; }
    function read(tr) {
        var row = {};
        fields(tr).forEach(function (el) {
            if ((el.type === 'checkbox' || el.type === 'radio') && !el.checked) { return; }
            row[key(el)] = el.value;
        });
        return row;
    }
    function sync() { if (hidden) { hidden.value = self.getData(); } }
    this.addRow = function (rowData) {
        var tr = tpl.cloneNode(true), n = seq++;
        fields(tr).forEach(function (el) {
            var k = key(el), v = rowData ? rowData[k] : undefined;
            el.name = k + '＃' + n;
            if (el.id) { el.id = el.id + '_' + n; }
            if (v === undefined || v === null) { if (el.type !== 'checkbox' && el.type !== 'radio') { el.value = ''; } return; }
            if (el.type === 'checkbox' || el.type === 'radio') { el.checked = String(v) === el.value; } else { el.value = v; }
        });
        tr.addEventListener('input', function () { self.updateRow(tr.sectionRowIndex); });
        tr.addEventListener('change', function () { self.updateRow(tr.sectionRowIndex); });
        body.appendChild(tr);
        data.push(read(tr));
        sync();
        return tr;
    };
    this.updateRow = function (index) { if (body.rows[index]) { data[index] = read(body.rows[index]); sync(); } };
    this.removeRow = function (index) { body.deleteRow(index); data.splice(index, 1); sync(); };
    this.removeAllRow = function () { while (body.rows.length) { body.deleteRow(0); } data = []; sync(); };
    this.editRow = function (index) { fields(body.rows[index]).forEach(function (el) { el.disabled = false; el.readOnly = false; }); };
    this.renderRow = function (rows) { (rows || []).forEach(function (r) { self.addRow(r); }); $(self).trigger('onAfterRender', [rows]); };
    this.setData = function (rows) { data = (rows || []).slice(); sync(); };
    this.getData = function () {
        return JSON.stringify(data.map(function (r) { var o = {}; Object.keys(r).forEach(function (k) { if (k !== '__dytable_row_id') { o[k] = r[k]; } }); return o; }));
    };
    if (table.form) { table.form.addEventListener('submit', sync); }
};
