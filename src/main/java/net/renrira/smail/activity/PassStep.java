package net.renrira.smail.activity;

/**
 * Stages of changing a password, in order.
 */
enum PassStep {
    OldPass,//输入旧口令
    NewPass,//输入新口令
    TwicePass //再次输入新口令
}
