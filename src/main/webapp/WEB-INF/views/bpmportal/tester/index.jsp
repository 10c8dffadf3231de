<%@ include file="/WEB-INF/views/common/header.jspf" %>
<h2>BPM接口测试</h2>
<p>java.library.path: <c:out value="${javaPath}"/><br/>user.home: <c:out value="${userHome}"/></p>
<p><a href="${ctx}/bpmportal/tester/processtest.xsp">JVM信息</a> | <a href="${ctx}/bpmportal/tester/httpConnectionPooling.xsp">连接池</a> | <a href="${ctx}/bpmportal/tester/dbsql.xsp">SQL</a></p>
<form data-url="/bpmportal/tester/allPubProess.xsp"><button>公开的流程</button></form>
<form data-url="/bpmportal/tester/startProcess.xsp">流程应用ID <input name="procAppId" value="2066.sf-demo-app"/> 流程图ID <input name="bpdId" value="25.sf-demo-leave"/> <button>启动流程</button></form>
<form data-url="/bpmportal/tester/commitTask.xsp">任务ID <input name="tkiid"/> 下一处理人 <input name="nextUser"/> <button>提交任务</button></form>
<form data-url="/bpmportal/tester/getInstance.xsp">实例ID <input name="piid"/> <button>获取实例</button></form>
<form data-url="/bpmportal/tester/getTaskDetails.xsp">任务ID <input name="tkiid"/> <button>获取任务</button></form>
<form data-url="/bpmportal/tester/getTaskData.xsp">任务ID <input name="tkiid"/> <button>获取任务数据</button></form>
<form data-url="/bpmportal/tester/getGroupDetails.xsp">组名 <input name="groupName"/> <button>获取组</button></form>
<form data-url="/bpmportal/tester/createTwRole.xsp">角色名 <input name="roleName"/> <button>创建团队角色</button></form>
<form data-url="/bpmportal/tester/currentUser.xsp"><button>当前用户</button></form>
<form data-url="/bpmportal/tester/searchInstance.xsp">流程名 <input name="bpdName" value="请假审批"/> <button>查询实例</button></form>
<form data-url="/bpmportal/tester/getInstExecInfo.xsp">实例ID(逗号分隔) <input name="instIds"/> <button>实例执行信息</button></form>
<form data-url="/bpmportal/tester/getInstanceError.xsp">实例ID(逗号分隔) <input name="instIds"/> <button>实例错误</button></form>
<form data-url="/bpmportal/tester/viewBpdModel.xsp">流程应用ID <input name="procAppId" value="2066.sf-demo-app"/> 流程图ID <input name="bpdId" value="25.sf-demo-leave"/> 快照ID <input name="snapshotId"/> <button>流程模型</button></form>
<form data-url="/bpmportal/tester/deleteInstance.xsp">实例ID <input name="instId"/> <button>删除实例</button></form>
<form action="${ctx}/bpmportal/tester/downloadfile.xsp" method="post">文件路径 <input name="filePath" size="40"/> <button>下载文件</button></form>
<pre id="result" style="white-space: pre-wrap"></pre>
<script>
document.querySelectorAll('form[data-url]').forEach(function (f) {
    f.onsubmit = function () { sf.post(f.getAttribute('data-url'), f).then(sf.show); return false; };
});
</script>
</body></html>
