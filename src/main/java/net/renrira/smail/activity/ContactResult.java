package net.renrira.smail.activity;

import java.util.List;

/**
 * The webmail server's answer to oab:listEx: "S_OK" and the address book entries.
 */
class ContactResult {
    String code;
    List<ContactVar> var;
}
