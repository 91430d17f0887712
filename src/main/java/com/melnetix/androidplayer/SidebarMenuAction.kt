/*
 * Names the five sidebar entries that SidebarMenuFragment.focusAction can focus.
 */
package com.melnetix.androidplayer

enum class SidebarMenuAction {
    PLAYER_SETUP,
    LOGS,
    SETTINGS,
    LOCK,
    UPDATE_APP
}
