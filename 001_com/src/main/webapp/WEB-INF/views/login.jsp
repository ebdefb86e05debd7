<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <title>Ops Manager login</title>
    <link rel="stylesheet" href="/assets/app.css">
</head>
<body>
<form method="post" action="/login">
    <label>User <input name="username"></label>
    <label>Password <input name="password" type="password"></label>
    <input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}">
    <button type="submit">Login</button>
</form>
</body>
</html>
