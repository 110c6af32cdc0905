/*
 * Action waiting on attachment loads: none, send, or save.
 */
package net.renrira.smail.activity;

/**
 * 发邮件待动作
 *
 */
enum PendingAction {
    NONE, SEND, SAVE
}
