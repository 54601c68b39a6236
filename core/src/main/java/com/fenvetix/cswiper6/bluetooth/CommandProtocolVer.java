/*
 * Declares three versions, ordered one to three for values().
 */
package com.fenvetix.cswiper6.bluetooth;

/** The reader's command protocol version; it picks the card read, swipe and PIN calls the facade uses. */
public enum CommandProtocolVer {
	VERSION_ONE, VERSION_TWO, VERSION_THREE
}
