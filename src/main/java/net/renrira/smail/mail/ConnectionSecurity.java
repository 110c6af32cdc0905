package net.renrira.smail.mail;

public enum ConnectionSecurity
{
    NONE,//不使用加密
    STARTTLS_OPTIONAL,//使用 STARTTLS，但没有证书验证。
    STARTTLS_REQUIRED,//使用 STARTTLS 与证书验证。
    SSL_TLS_OPTIONAL,//使用 SSL/TLS 加密的连接和证书验证如果可用。
    SSL_TLS_REQUIRED; //SSL/TLS 加密连接和证书验证。
}
