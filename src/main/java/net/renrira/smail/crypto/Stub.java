/*
 * Declares an empty package-private class with no members.
 */
package net.renrira.smail.crypto;

class Stub {
}
