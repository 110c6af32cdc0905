/*
 * Declares an empty package-private class with no members or behaviour.
 */
package net.renrira.smail.accountlist;

class AccountListPlaceholder {
}
