/*
 * Keeps its own copy of the message list and shows one row per message. Each call to submit
 * replaces the list, and each bind fills a row with the hub name, body and a colour-coded
 * severity. The meta line joins location, creation time and outbound status, leaving out empty or
 * placeholder values.
 */
package com.ixdavan.airlertliveboard.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.databinding.ItemMessageBinding

class MessageAdapter : RecyclerView.Adapter<MessageAdapter.Holder>() {
    private val items = mutableListOf<LiveMessage>()

    /**
     * Copies the given list rather than keeping it, then redraws every row, since there is no
     * per-item diff.
     */
    fun submit(messages: List<LiveMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val inflater = LayoutInflater.from(parent.context)
        return Holder(ItemMessageBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class Holder(private val binding: ItemMessageBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: LiveMessage) {
            binding.hubName.text = item.hubName
            binding.messageBody.text = item.message
            binding.severity.text = item.severity
            binding.severity.setTextColor(severityColor(item.severity))
            // Example: location "Dock", createdAt "null", outboundStatus " sent " gives "Dock ·
            // sent". If all three are dropped, the line is empty.
            binding.metaLine.text = listOfNotNull(
                cleanMeta(item.location),
                cleanMeta(item.createdAt),
                cleanMeta(item.outboundStatus),
            ).joinToString(" · ")
        }

        /** Drops blank / "null" / "undefined" meta fields so the meta line
            never shows placeholder junk like "null" when the backend sends
            nothing useful for that field. */
        private fun cleanMeta(v: String): String? {
            val t = v.trim()
            if (t.isEmpty() ||
                t.equals("null", ignoreCase = true) ||
                t.equals("undefined", ignoreCase = true)) return null
            return t
        }

        /**
         * Lowercasing makes "CRITICAL" match "critical". Any other value, including an empty one,
         * gets the third colour.
         */
        private fun severityColor(severity: String): Int = when (severity.lowercase()) {
            "critical" -> Color.parseColor("#F97066")
            "warning" -> Color.parseColor("#FDB022")
            else -> Color.parseColor("#7CD4FD")
        }

    }
}
