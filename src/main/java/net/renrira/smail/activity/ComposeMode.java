/*
 * Ways a compose session starts: new mail, reply, reply all, forward, or draft editing.
 */
package net.renrira.smail.activity;

/**
 * 写信模式
 *
 */
enum ComposeMode {
    COMPOSE, REPLY, REPLY_ALL, FORWARD, EDIT_DRAFT
    }
