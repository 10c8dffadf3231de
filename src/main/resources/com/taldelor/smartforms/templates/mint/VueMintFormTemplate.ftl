<#-- 导出的Vue(Mint UI)移动端表单: TemplateEngineService.createVueFormFile -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no">
<title>${pageTitle!}</title>
<link rel="stylesheet" href="https://unpkg.com/mint-ui@2/lib/style.css">
<script src="https://unpkg.com/vue@2/dist/vue.js"></script>
<script src="https://unpkg.com/mint-ui@2/lib/index.js"></script>
</head>
<body>
<div id="app" data-app-id="${appId!}" data-form-name="${formName!}">
${formContent!}
</div>
<script>
var bpmApiHost = '${bpmApiHost!}';
new Vue({el: '#app', data: ${mintctrl_static_datas!"{}"}});
</script>
</body>
</html>
