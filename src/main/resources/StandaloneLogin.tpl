<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>登录</title></head>
<body>
<form method="post" action="<<contextPath>>/auth/loginCheck.do">
  <input type="hidden" name="redirect" value="<<redirect>>">
  <select name="accountId"><<accountList>></select>
  <input id="user" name="user" placeholder="手机号">
  <input type="password" name="password" placeholder="密码">
  <button type="submit">登录</button>
  <p><<message>></p>
</form>
<script>document.getElementById("user").value = <<username>>;</script>
</body>
</html>
