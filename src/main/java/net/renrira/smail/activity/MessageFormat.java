/*
 * The two body formats a message can be composed in: plain text or HTML.
 */
package net.renrira.smail.activity;

/**
 * 邮件格式
 *
 */
enum MessageFormat {
    TEXT, HTML
}
