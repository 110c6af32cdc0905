/*
 * An empty package-private class with no fields or methods.
 */
package net.renrira.smail.fragment;

class RegisterJudgeTaskAccess {
}
