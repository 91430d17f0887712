/*
 * Holds one address and its netmask, both kept as plain strings.
 */
package com.melnetix.androidplayer

data class NetworkAddressInfo(val address: String, val netmask: String)
