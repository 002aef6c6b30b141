// Stand-in for the OpenVPN engine: the connection levels that the app names.
package de.zpn.openvpn.core;

public enum ConnectionLevel {
    LEVEL_NOTCONNECTED,
    LEVEL_WAITING_FOR_USER_INPUT
}
