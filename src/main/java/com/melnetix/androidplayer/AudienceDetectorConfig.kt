/*
 * Sealed base, so every detector config subtype is declared in this module.
 */
package com.melnetix.androidplayer

sealed class AudienceDetectorConfig
