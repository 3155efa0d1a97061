/*
 * Binds a list of PickupNumber records to a RecyclerView in one of two layouts. The grid layout
 * shows only the number, while the list row shows the number, the time and an optional return
 * button. The current DisplayMode picks the layout for every row, so after setMode the rows must
 * be rebuilt through updateRecyclerView for the holders to match. All taps go to the
 * AdapterListener with the row position and whether return mode is on. The records list is kept by
 * reference, so caller changes appear on the next refresh.
 */
package com.fenletor.gopick.ui.fragment.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenletor.gopick.R
import com.fenletor.gopick.common.core.DisplayMode
import com.fenletor.gopick.common.model.PickupNumber
import com.fenletor.gopick.utils.CommonUtils

class PickupNumberRecordAdapter(
    private val records: ArrayList<PickupNumber>,
    private val fragment: LandscapeHomeFragment,
    private var mode : DisplayMode,
    private val isLandscape: Boolean,
    private val listener: AdapterListener
)
    :RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * When true, list rows show the return button and the row itself is disabled.
     */
    var hasReturnBackButton : Boolean = false

    /**
     * This does not refresh the list by itself. Follow it with updateRecyclerView so
     * onCreateViewHolder runs with the new view type.
     */
    fun setMode(mode: DisplayMode) { this.mode = mode }

    inner class PickupNumberViewHolder (itemView: View)
        : RecyclerView.ViewHolder(itemView)
    {
        val view : ConstraintLayout = itemView.findViewById(R.id.layout_recycler_item_pickup_number_item)
        val number : TextView = itemView.findViewById(R.id.textview_recycler_item_pickup_number)
        val time: TextView = itemView.findViewById(R.id.textview_recycler_item_pickup_time)
        val returnBackButton: ImageButton = itemView.findViewById(R.id.imagebutton_recycler_item_pickup_return_back)
    }

    inner class PickupNumberGridViewHolder (itemView : View)
        : RecyclerView.ViewHolder(itemView)
    {
        val view : ConstraintLayout = itemView.findViewById(R.id.layout_recycler_item_pickup_number_item_grid)
        val number : TextView = itemView.findViewById(R.id.textview_recycler_item_pickup_number_grid)
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on mode, never on position, so every row shares one layout. Any
        // mode other than SIMPLE_MODE falls back to the list row.
        return when(mode){
            DisplayMode.SIMPLE_MODE -> DisplayMode.SIMPLE_MODE.value
            else -> DisplayMode.LIST_MODE.value
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // viewType comes from getItemViewType, so SIMPLE_MODE gets the grid holder and every other
        // value gets the list holder.
        return if (viewType == DisplayMode.SIMPLE_MODE.value) {
            // inflate grid layout
            val view = LayoutInflater.from(fragment.context)
                .inflate(R.layout.item_pickup_record_grid, parent, false)
            PickupNumberGridViewHolder(view)
        } else {
            // inflate listview layout
            val view = LayoutInflater.from(fragment.context).inflate(
                R.layout.item_pickup_record,
                parent,
                false
            )
            PickupNumberViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return this.records.count()
    }



    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)
    {

        val item = records[position]
        // The cast below relies on this holder having been created while the same mode was active.
        if (getItemViewType(position) == DisplayMode.SIMPLE_MODE.value) {
            val holder = viewHolder as PickupNumberGridViewHolder
            holder.number.text = item.number

            holder.view.setOnClickListener {
                // Grid rows have no return button, so they always report false.
                listener.onClickItem(position, false)
            }
        } else {
            val holder = viewHolder as PickupNumberViewHolder
            // Parses the full timestamp and keeps only hours, minutes and seconds for display.
            val formattedTime = CommonUtils.convertDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "HH:mm:ss", item.time)
            holder.number.text = item.number
            holder.time.text = formattedTime
            if (this.isLandscape)
            {
                // Backgrounds alternate by position parity. For example, position 3 is odd, so
                // landscape gets the gray colour and portrait gets the history_item drawable.
                if (position % 2 != 0) {
                    holder.view.setBackgroundResource(R.color.colorBackgroundGray)
                } else {
                    holder.view.setBackgroundResource(R.drawable.pickup_number_record_item)
                }
            }
            else
            {
                if (position % 2 != 0) {
                    holder.view.setBackgroundResource(R.drawable.history_item)
                } else {
                    holder.view.setBackgroundResource(R.color.colorPrimaryGray)
                }

            }

            // The lambdas capture position at bind time, but they read hasReturnBackButton only
            // when tapped.
            holder.returnBackButton.setOnClickListener {
                listener.onClickItem(position, hasReturnBackButton)
            }


            // In return mode the row is disabled, so only the return button takes taps.
            holder.view.isEnabled = !hasReturnBackButton
            holder.view.setOnClickListener {
                listener.onClickItem(position, hasReturnBackButton)
            }

            if(hasReturnBackButton)
                holder.returnBackButton.visibility = View.VISIBLE
            else{
                holder.returnBackButton.visibility = View.GONE
            }
        }
    }


    fun updateRecyclerView(returnBackButton : Boolean = false){
        // The flag is stored before notifyDataSetChanged so that every rebind reads the new value.
        // The default of false hides the button.
        this.hasReturnBackButton = returnBackButton
        notifyDataSetChanged()
    }
}
