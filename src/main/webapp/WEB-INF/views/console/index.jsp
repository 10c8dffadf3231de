<%@ include file="/WEB-INF/views/common/header.jspf" %>
<%@ page import="com.alibaba.fastjson.JSON,java.util.HashMap,java.util.Map,com.taldelor.smartforms.entity.FmwMenuItem,com.taldelor.smartforms.service.MenuItemService,org.springframework.web.context.support.WebApplicationContextUtils" %>
<%
    Map<String, String> menuUrls = new HashMap<String, String>();
    for (FmwMenuItem item : WebApplicationContextUtils.getRequiredWebApplicationContext(application).getBean(MenuItemService.class).shows()) {
        menuUrls.put(item.getItemId(), item.getItemUrl());
    }
%>
<h2>控制台</h2>
<div id="menu">加载中……</div>
<script>
var menuUrls = <%= JSON.toJSONString(menuUrls) %>;
fetch(ctx + '/console/user/getUserMenu.action?employId=' + encodeURIComponent('${sessionScope._currUserNum}'))
    .then(function (r) { return r.json(); })
    .then(function (data) {
        var items = (data.menu || []).filter(function (m) { return m.checked; });
        function list(pId) {
            var ul = document.createElement('ul');
            items.filter(function (m) { return m.pId == pId; }).forEach(function (m) {
                var li = document.createElement('li'), url = menuUrls[m.id];
                var node = document.createElement(url ? 'a' : 'span');
                node.textContent = m.name;
                if (url) { node.href = ctx + (url.charAt(0) == '/' ? '' : '/') + url; }
                li.appendChild(node);
                var sub = list(m.id);
                if (sub.children.length) { li.appendChild(sub); }
                ul.appendChild(li);
            });
            return ul;
        }
        var menu = document.getElementById('menu');
        menu.textContent = '';
        menu.appendChild(list(0));
    });
</script>
</body>
</html>
