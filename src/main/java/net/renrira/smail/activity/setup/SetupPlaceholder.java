package net.renrira.smail.activity.setup;

/* package */ class SetupPlaceholder {
}
