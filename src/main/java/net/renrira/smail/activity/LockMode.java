package net.renrira.smail.activity;

/**
 * What the lock screen is being used for.
 */
public enum LockMode {
    VerifyPass,  // 校验密码
    ClearPass,  // 清除密码
    ChangePass  // 更改密码
}
