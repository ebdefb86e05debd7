<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
    <title>Ops Manager</title>
    <link rel="stylesheet" href="/assets/app.css">
</head>
<body>
<h1>Ops Manager</h1>
<p>Version ${productVersion}</p>
<p><a href="/v2/info">/v2/info</a></p>
</body>
</html>
