/*
 * Marker subclass: PageActivity's instanceof check switches it to reader mode.
 */
package cn.com.sytator.zentracode;

public final class ReaderActivity extends PageActivity {}
