package com.xiaomi.gamecenter.sdk.utils;

/**
 * The kind of account a user logged in with.
 */
public enum AccountType {
    MI,
    WECHAT,
    QQ,
    WEIBO
}
