/*
 * Binds a fixed list of AppInfo entries to item_app_list rows and passes a tapped row's entry to
 * onItemClicked. Each holder keeps its currently bound AppInfo, so the click handler knows which
 * entry was tapped.
 */
package com.melnetix.androidplayer.dialogs

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melnetix.androidplayer.R

internal class AppListAdapter(
    private val appList: List<AppInfo>
) : RecyclerView.Adapter<AppListViewHolder>() {
    /**
     * No-op until a caller assigns a handler.
     */
    var onItemClicked: (AppInfo) -> Unit =
        {}

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppListViewHolder =
        AppListViewHolder(
            LayoutInflater.from(
                parent.context
            )
                .inflate(
                    R.layout.item_app_list,
                    parent,
                    false
                )
        ).apply {
            // The listener is attached once per holder but reads appInfo only at tap time, so a
            // recycled row reports whichever entry onBindViewHolder last stored.
            itemView.setOnClickListener {
                onItemClicked(
                    appInfo!!
                )
            }
        }

    override fun onBindViewHolder(
        holder: AppListViewHolder,
        position: Int
    ) {
        val app = appList[position]

        holder.icon.setImageDrawable(
            app.icon
        )

        holder.label.text =
            app.label

        holder.appInfo =
            app
    }

    override fun getItemCount(): Int =
        appList.size
}
