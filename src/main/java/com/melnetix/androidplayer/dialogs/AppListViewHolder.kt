/*
 * Caches a list row's icon and label views, looked up once by id, plus the AppInfo currently bound
 * to that row.
 */
package com.melnetix.androidplayer.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melnetix.androidplayer.R

internal class AppListViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    var appInfo: AppInfo? =
        null

    val icon: ImageView =
        itemView.findViewById(R.id.app_icon)

    val label: TextView =
        itemView.findViewById(R.id.app_label)
}
