package net.renrira.smail.search;

/**
 * How a condition's value is compared with the field.
 */
public enum SearchOperator {
    EQUALS,
    NOT_EQUALS,
    CONTAINS
}
