/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.renrira.smail.api;

class Placeholder {
}
