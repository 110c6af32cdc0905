package net.renrira.smail.activity.setup;

/**
 * Declares no fields, methods or constructors; it carries no behaviour.
 */
/* package */ class SetupPlaceholder {
}
