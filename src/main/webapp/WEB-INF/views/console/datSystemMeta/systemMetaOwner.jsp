<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>元数据责任人</h2>
<p><a href="${ctx}/console/systemMeta/index.xsp">返回分类</a></p>
<h3>我负责的元数据</h3>
<table id="list" border="1"></table>
<h3>设置分类责任人</h3>
<form onsubmit="sf.post('/console/systemMetaOwner/createOrUpdate.action', this).then(sf.show).then(function () { owners(this.metaCataId.value); }.bind(this)); return false;">
    分类ID <input name="metaCataId" size="40" onchange="owners(this.value)"> 人员(格式 姓名(编号);…) <input name="owners_people_value_num" size="40"> 角色(格式 名称(编号);…) <input name="owners_role_value_num" size="40">
    <button>保存</button>
</form>
<pre id="owners"></pre>
<form onsubmit="sf.post('/console/systemMetaOwner/verification.action', this).then(sf.show); return false;">核对我是否是某类元数据(metaType)的责任人 <input name="metaType"> <button>核对</button></form>
<pre id="result"></pre>
<script>
function owners(cataId) { sf.post('/console/systemMetaOwner/getOwnersData.action', {cataId: cataId}).then(function (j) { document.getElementById('owners').textContent = JSON.stringify(j); }); }
sf.load('/console/systemMetaOwner/findByPage.action', {page: 1, rows: 100}, 'list', ['metaId', 'metaName', 'metaValue', 'metaCataId', 'updateBy']);
</script>
</body></html>
