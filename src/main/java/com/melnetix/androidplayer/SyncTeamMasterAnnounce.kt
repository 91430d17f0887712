/*
 * Payload-free singleton message kind; equality is identity, so all uses share one instance.
 */
package com.melnetix.androidplayer

object SyncTeamMasterAnnounce : SyncTeamMessage()
