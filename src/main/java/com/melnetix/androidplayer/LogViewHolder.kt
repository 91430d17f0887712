/*
 * Holds an inflated log row and looks up its date and message views once, so each bind reuses
 * them.
 */
package com.melnetix.androidplayer

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LogViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val dateField: TextView = v.findViewById(R.id.date_field)
    val messageField: TextView = v.findViewById(R.id.message_field)
}
