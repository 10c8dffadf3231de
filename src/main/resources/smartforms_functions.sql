-- 项目的数据库函数 (启动时注册, 见 applicationContext.xml 的 DataSourceInitializer)
-- GET_DOCUMENT_RIGHT(用户工号, 部门编号): 该用户可阅读的文档ID, 函数体为 com.taldelor.smartforms.dao.DocumentRightFunction
CREATE ALIAS IF NOT EXISTS GET_DOCUMENT_RIGHT FOR 'com.taldelor.smartforms.dao.DocumentRightFunction.getDocumentRight';
