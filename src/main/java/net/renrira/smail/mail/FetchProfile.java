/*
 * An ArrayList of FetchItem values, inheriting all list behaviour without changes.
 */
package net.renrira.smail.mail;

import java.util.ArrayList;

public class FetchProfile extends ArrayList<FetchItem>
{



    private static final long serialVersionUID = -5520076119120964166L;


}
