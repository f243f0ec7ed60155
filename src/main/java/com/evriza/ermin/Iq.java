package com.evriza.ermin;

/**
 * Any other IQ: its child elements are the packet's items.
 */
final class Iq extends IqPacket {
}
