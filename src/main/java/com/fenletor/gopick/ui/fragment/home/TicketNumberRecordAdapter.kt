/*
 * Shows pickup-number records in a RecyclerView, each row with its number, a reformatted time and
 * alternating backgrounds. A shared flag, set through updateRecyclerView, puts every row in one of
 * two modes. Either the return-back button is shown and the row is disabled, or the button is
 * hidden and the row is clickable. In both modes a tap reports the row position to the listener.
 */
package com.fenletor.gopick.ui.fragment.home

import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.fenletor.gopick.R
import com.fenletor.gopick.common.model.PickupNumber
import com.fenletor.gopick.utils.CommonUtils

import java.util.ArrayList

class TicketNumberRecordAdapter(private val records: ArrayList<PickupNumber>, private val fragment: LandscapeHomeFragment, private val listener: AdapterListener): RecyclerView.Adapter<TicketNumberRecordAdapter.TicketViewHolder>() {
    /**
     * Every bind reads this flag, so set it through updateRecyclerView, which also rebinds the
     * rows that are on screen.
     */
    var hasReturnBackButton = false
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TicketNumberRecordAdapter.TicketViewHolder {
        val view = LayoutInflater.from(fragment.context).inflate(R.layout.item_ticket_record, parent, false)
        return TicketViewHolder(view)
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: TicketViewHolder, position: Int) {
        val number = records[position]
        // This turns a timestamp with a 'T' separator and a zone offset into a plain date and time
        // separated by a space.
        val time = CommonUtils.convertDateFormat(originFormat = "yyyy-MM-dd'T'HH:mm:ssZ", toFormat = "yyyy-MM-dd HH:mm:ss", value = number.time)

        holder.number.text = number.number
        holder.time.text = time

        // Odd positions get the gray color and even ones get the drawable: row 0 gets the
        // drawable, row 1 gets gray, row 2 gets the drawable again.
        if(position % 2 != 0)
            holder.view.setBackgroundResource(R.color.colorBackgroundGray)
        else
            holder.view.setBackgroundResource(R.drawable.ticket_record_item)

        // The position is captured when the row is bound, so a row only reports a new index after
        // the adapter rebinds it.
        holder.returnBackButton.setOnClickListener() {
            listener.onClickItem(position)
        }
        // A disabled row ignores its own click listener, so while the button shows, taps go only
        // through the button.
        holder.view.isEnabled = !hasReturnBackButton
        holder.view.setOnClickListener() {
            listener.onClickItem(position)
        }

        if(hasReturnBackButton)
            holder.returnBackButton.visibility = View.VISIBLE
        else
            holder.returnBackButton.visibility = View.GONE
    }

    fun updateRecyclerView(returnBackButton: Boolean) {
        hasReturnBackButton = returnBackButton
        notifyDataSetChanged()
    }

    inner class TicketViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val view = itemView.findViewById<ConstraintLayout>(R.id.landscape_ticket_record_item_view)
        val number = itemView.findViewById<TextView>(R.id.landscape_ticket_record_item_number_textview)
        val time = itemView.findViewById<TextView>(R.id.landscape_ticket_record_item_time_textview)
        val returnBackButton = itemView.findViewById<ImageButton>(R.id.landscape_ticket_record_item_return_back_image_button)
    }
}
