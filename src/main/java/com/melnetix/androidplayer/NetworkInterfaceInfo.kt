/*
 * Describes an interface by display name, a list of address entries and a gateway that may be
 * null.
 */
package com.melnetix.androidplayer

data class NetworkInterfaceInfo(
    val displayName: String,
    val addresses: List<NetworkAddressInfo>,
    val gateway: String?)
