/*
 * Declares four click callbacks that SidebarMenuFragment forwards to its host; the update entry is
 * handled inside the fragment instead.
 */
package com.melnetix.androidplayer

interface SidebarMenuFragmentListener {
    fun onSidebarMenuPlayerSetupAction()
    fun onSidebarMenuLogsAction()
    fun onSidebarMenuSettingsAction()
    fun onSidebarMenuLockAction()
}
