/*
 * Declares an empty final class with no fields or methods.
 */
package net.renrira.smail;

public final class UnusedResourceIds
{
}
