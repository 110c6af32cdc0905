package net.renrira.smail.crypto;

/**
 * The single instance SingletonHolder creates when it is first loaded.
 */
class Instance {
}
