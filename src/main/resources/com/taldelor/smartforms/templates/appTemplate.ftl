<#-- 移动端表单页面: 预览(/detform/review/appForm)与导出(www/<应用>_<表单>.html) -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${formId!"app"}</title>
<script>
var contextPath = '${contextPath!}';
var rollBackUrl = '${rollBackUrl!}';
var formId = '${formId!}';
</script>
</head>
<body>
${html!}
</body>
</html>
