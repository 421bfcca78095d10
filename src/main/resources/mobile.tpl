<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>登录</title></head>
<body>
<form id="login" method="post" action="<<contextPath>>/auth/login.do">
  <input type="hidden" name="redirect" value="<<redirect>>">
  <input type="hidden" name="isMobile" value="1">
  <<account>><<accountList>>
  <div class="input"><input name="useraccount" placeholder="手机号"></div>
  <div class="input"><input name="password" type="password" placeholder="密码"></div>
  <button type="submit">登录</button>
  <p id="message"><<message>></p>
</form>
<script>
// The password login of the login page: the password goes RSA-encrypted (PKCS#1 v1.5) with the public key of a new
// access key; a login opens the answer's RedirectURL.
var form = document.getElementById("login");
// [start, end] of the content of the DER item at i
function der(b, i) {
  var n = b[i + 1], s = i + 2;
  if (n & 0x80) { var k = n & 0x7f; n = 0; for (var j = 0; j < k; j++) n = n * 256 + b[s + j]; s += k; }
  return [s, s + n];
}
function big(b) { var x = 0n; for (var i = 0; i < b.length; i++) x = x * 256n + BigInt(b[i]); return x; }
function encrypt(publicKey, text) {
  var b = Uint8Array.from(atob(publicKey), function (c) { return c.charCodeAt(0); });
  // SEQUENCE { SEQUENCE algorithm, BIT STRING { SEQUENCE { INTEGER modulus, INTEGER exponent } } }
  var alg = der(b, der(b, 0)[0]), bits = der(b, alg[1]), key = der(b, bits[0] + 1), mod = der(b, key[0]), exp = der(b, mod[1]);
  var n = big(b.subarray(mod[0], mod[1])), e = big(b.subarray(exp[0], exp[1]));
  var k = mod[1] - mod[0] - (b[mod[0]] == 0 ? 1 : 0), m = new TextEncoder().encode(text);
  var block = new Uint8Array(k), pad = crypto.getRandomValues(new Uint8Array(k - 3 - m.length));
  block[1] = 2;
  for (var i = 0; i < pad.length; i++) block[2 + i] = pad[i] || 1;
  block.set(m, k - m.length);
  var c = 1n, x = big(block);
  for (; e > 0n; e >>= 1n, x = x * x % n) if (e & 1n) c = c * x % n;
  var out = [];
  for (i = 0; i < k; i++, c >>= 8n) out.unshift(Number(c & 255n));
  return btoa(String.fromCharCode.apply(null, out));
}
form.onsubmit = function (event) {
  event.preventDefault();
  var data = new FormData(form), accessKey = data.get("useraccount") + Date.now();
  fetch(form.action.replace("login.do", "getPublicKey.do?accessKey=" + encodeURIComponent(accessKey)))
    .then(function (r) { return r.json(); })
    .then(function (answer) {
      data.set("password", encrypt(answer.publicKey, data.get("password")));
      data.set("accessKey", accessKey);
      return fetch(form.action, { method: "POST", body: new URLSearchParams(data) });
    })
    .then(function (r) { return r.json(); })
    .then(function (answer) {
      if (answer.errorcode == 0) location.href = answer.RedirectURL;
      else document.getElementById("message").textContent = answer.description_cn;
    });
};
</script>
</body>
</html>
