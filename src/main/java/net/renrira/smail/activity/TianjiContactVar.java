package net.renrira.smail.activity;

import java.util.List;

/**
 * A contact of the device-management app, gathered from its data rows: the name and every
 * address.
 */
class TianjiContactVar {
    String name;
    List<String> emaillist;
}
