/*
 * Whether quoted source text is unset, shown, or hidden.
 */
package net.renrira.smail.activity;

/**
 * 被引用文本状态
 *
 */
enum QuotedTextState {
    NONE, SHOW, HIDE
    }
