/*
 * Holds one Instance, created once when SingletonHolder initializes.
 */
package net.renrira.smail.crypto;

class SingletonHolder {
    static final Instance instance = new Instance();
    private SingletonHolder(){
    }
}
