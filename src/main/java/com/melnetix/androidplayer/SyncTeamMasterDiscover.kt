/*
 * Payload-free singleton message kind, interchangeable everywhere because only one instance
 * exists.
 */
package com.melnetix.androidplayer

object SyncTeamMasterDiscover : SyncTeamMessage()
