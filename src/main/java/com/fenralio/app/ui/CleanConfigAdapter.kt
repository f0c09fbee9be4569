/*
 * Shows one row per category, with a switch that includes it and a three-button toggle that picks
 * DELETE, REPLACE or KEEP. The user's choices are written straight into the CatConfig objects held
 * in items, which submit loads and items() and currentActions read back. The holder's suppress
 * flag stops the listeners from writing back while onBindViewHolder sets widget states
 * programmatically.
 */
package com.fenralio.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.fenralio.app.R
import com.fenralio.app.engine.Category
import com.fenralio.app.engine.CleanAction

class CleanConfigAdapter : RecyclerView.Adapter<CleanConfigAdapter.VH>() {

    /**
     * enabled and action are mutable because the row listeners change them in place. submit keeps
     * the same instances it was given, so the caller's objects change too.
     */
    data class CatConfig(
        val cat: Category,
        val count: Int,
        var enabled: Boolean,
        var action: CleanAction,
    )

    private val items = mutableListOf<CatConfig>()

    fun submit(data: List<CatConfig>) {
        items.clear()
        items += data
        notifyDataSetChanged()
    }

    /**
     * The list is copied but its CatConfig elements are shared, so later toggles still show
     * through them.
     */
    fun items(): List<CatConfig> = items.toList()

    /**
     * Disabled categories map to KEEP, so their characters stay (Cleaner gives a missing id its
     * default action).
     */
    fun currentActions(): Map<String, CleanAction> =
        items.associate { it.cat.id to if (it.enabled) it.action else CleanAction.KEEP }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_clean_cat, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ci = items[position]
        // Setting the switch and checking a toggle button fire their listeners. While suppress is
        // true they return early instead of writing the bound values back.
        holder.suppress = true
        holder.sw.text = "${ci.cat.name}（${ci.count}处）"
        holder.desc.text = "${ci.cat.desc} · 默认：${ci.cat.replaceDesc}"
        holder.sw.isChecked = ci.enabled
        when (ci.action) {
            CleanAction.DELETE -> holder.group.check(R.id.btnDel)
            CleanAction.REPLACE -> holder.group.check(R.id.btnRep)
            CleanAction.KEEP -> holder.group.check(R.id.btnKeep)
        }
        // This matches what the switch listener does, so a recycled row shows the disabled look of
        // its own category.
        holder.group.alpha = if (ci.enabled) 1f else 0.35f
        holder.group.isEnabled = ci.enabled
        holder.suppress = false
    }

    /**
     * The class is inner so the listeners can reach the adapter's items.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        var suppress = false
        val sw: MaterialSwitch = v.findViewById(R.id.switchCat)
        val desc: TextView = v.findViewById(R.id.tvDesc)
        val group: MaterialButtonToggleGroup = v.findViewById(R.id.toggleGroup)

        init {
            sw.setOnCheckedChangeListener { _, checked ->
                if (suppress) return@setOnCheckedChangeListener
                // The position is NO_POSITION while the holder has no current adapter position,
                // for example during pending updates. The change is then ignored rather than
                // applied to a wrong row.
                val p = bindingAdapterPosition
                if (p == RecyclerView.NO_POSITION) return@setOnCheckedChangeListener
                items[p].enabled = checked
                group.alpha = if (checked) 1f else 0.35f
                group.isEnabled = checked
            }
            group.addOnButtonCheckedListener { _, checkedId, isChecked ->
                if (suppress || !isChecked) return@addOnButtonCheckedListener
                val p = bindingAdapterPosition
                if (p == RecyclerView.NO_POSITION) return@addOnButtonCheckedListener
                // Any checked id other than the delete and replace buttons maps to KEEP.
                items[p].action = when (checkedId) {
                    R.id.btnDel -> CleanAction.DELETE
                    R.id.btnRep -> CleanAction.REPLACE
                    else -> CleanAction.KEEP
                }
            }
        }
    }
}
