/*
 * Declares a class with no fields or methods.
 */
package com.velsatia.app.xmpp;

public class SWXmppUtil {

}
