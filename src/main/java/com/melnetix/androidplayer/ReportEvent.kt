/*
 * Root of the event types that Report logs and serialize renders as XML.
 */
package com.melnetix.androidplayer

sealed class ReportEvent
