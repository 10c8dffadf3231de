<%@ include file="/WEB-INF/views/common/header.jspf" %>
<p>正在跳转…… <a id="jump" href="<c:out value='${service}'/>"><c:out value="${service}"/></a></p>
<script>location.href = document.getElementById('jump').getAttribute('href');</script>
</body>
</html>
