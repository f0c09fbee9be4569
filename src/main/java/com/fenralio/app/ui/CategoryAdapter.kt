/*
 * Lists only the categories that have occurrences, in the order of Categories.ALL. Each row shows
 * a tinted dot, the category name and an occurrence count. A tap passes that category and its
 * occurrence list to onClick. submit rebuilds the backing list and redraws every row, and
 * onBindViewHolder reads from that same list.
 */
package com.fenralio.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenralio.app.R
import com.fenralio.app.engine.Categories
import com.fenralio.app.engine.Category
import com.fenralio.app.engine.Occurrence

class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private val items = mutableListOf<Pair<Category, List<Occurrence>>>()
    var onClick: ((Category, List<Occurrence>) -> Unit)? = null

    fun submit(map: Map<String, List<Occurrence>>) {
        items.clear()
        // Row order follows Categories.ALL, not the map. Map keys that match no category id are
        // dropped, and the filter guarantees the key exists for the lookup.
        Categories.ALL.filter { it.id in map }.forEach { items += it to map[it.id]!! }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val (cat, occ) = items[position]
        holder.dot.background.setTint(cat.color)
        holder.name.text = cat.name
        // For example, 5 occurrences with 2 flagged emojiSafe show "5处（含2个受保护）"; with none
        // flagged, only "5处".
        val protected = occ.count { it.emojiSafe }
        holder.count.text =
            if (protected > 0) "${occ.size}处（含${protected}个受保护）" else "${occ.size}处"
        // onClick is read at tap time, so a listener assigned after binding still receives the
        // tap.
        holder.itemView.setOnClickListener { onClick?.invoke(cat, occ) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val dot: View = v.findViewById(R.id.dot)
        val name: TextView = v.findViewById(R.id.tvCatName)
        val count: TextView = v.findViewById(R.id.tvCatCount)
    }
}
