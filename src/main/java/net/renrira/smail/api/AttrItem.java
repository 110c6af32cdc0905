/*
 * Plain holder for one key, value and integer flags entry.
 */
package net.renrira.smail.api;

class AttrItem {

    public String key;

    public String value;

    public int flags;
}
