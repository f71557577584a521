/*
 * Shows a list of saved paths, each with its name and formatted creation date, and sends each
 * row's open, export, edit and delete taps to an OnClickListener. The adapter keeps its own list:
 * updateData replaces all of it, while the delete buttons and move change it in place and tell
 * RecyclerView about that one change. getItemViewType returns ITEM_TYPE_ACTION_WIDTH for every
 * position, so the swipe holder with edit and delete actions is the one that gets built. Call
 * setItemTouchHelperExtension before rows are touched or edited, because those handlers use the
 * extension with !!.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.DateTimeUtils
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention.Extension
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention.ItemTouchHelperExtension

class PathsRecyclerAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Entries are copied in by setData, so deletes and moves here change only this list and not
     * the caller's list.
     */
    private val data = mutableListOf<PathWithLocations>()
    private val layoutInflater: LayoutInflater
    private var itemTouchHelperExtension: ItemTouchHelperExtension? = null
    var onItemClickListener: PathsRecyclerAdapter.OnClickListener? = null

    private fun setData(data: List<PathWithLocations>) {
        this.data.clear()
        this.data.addAll(data)
    }

    fun updateData(data: List<PathWithLocations>) {
        setData(data)
        // The whole list may differ, so every row is redrawn instead of reporting single changes.
        notifyDataSetChanged()
    }

    fun setItemTouchHelperExtension(itemTouchHelperExtension: ItemTouchHelperExtension?) {
        this.itemTouchHelperExtension = itemTouchHelperExtension
    }

    init {
        this.layoutInflater = LayoutInflater.from(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.measure_map_list_item_main, parent, false)
        // 1001 gives the swipe holder, 1003 the plain holder and 1000 the single-delete holder.
        // Any other value, 1002 included, gives the no-spring holder on the main layout.
        if (viewType == ITEM_TYPE_ACTION_WIDTH) {
            return ItemSwipeWithActionWidthViewHolder(view)
        } else if (viewType == ITEM_TYPE_NO_SWIPE) {
            return ItemNoSwipeViewHolder(view)
        } else if (viewType == ITEM_TYPE_RECYCLER_WIDTH) {
            // This type uses its own layout with only a delete action, in place of the one
            // inflated above.
            val view = layoutInflater.inflate(R.layout.measure_map_list_item_with_single_delete, parent, false)
            return ItemViewHolderWithRecyclerWidth(view)
        }
        return ItemSwipeWithActionWidthNoSpringViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because every holder built in onCreateViewHolder extends
        // ItemBaseViewHolder.
        val h = holder as ItemBaseViewHolder
        h.bind(data[position], onItemClickListener)
        if (holder is ItemViewHolderWithRecyclerWidth) {
            // The position is read when the tap happens, not at bind time, so after earlier
            // deletes or moves the row on screen is the one removed.
            holder.actionViewDelete.setOnClickListener(View.OnClickListener { v -> doDelete(holder.getAdapterPosition()) })
        } else if (holder is ItemSwipeWithActionWidthViewHolder) {
            val holder1 = holder as ItemSwipeWithActionWidthViewHolder
            holder1.actionViewEdit.setOnClickListener(View.OnClickListener { v ->
                val currentPosition = holder.getAdapterPosition()
                // NO_POSITION means the holder is no longer tied to an item, and using it as an
                // index would fail.
                if (currentPosition != RecyclerView.NO_POSITION) {
                    onItemClickListener?.onPathItemEditClick(data[currentPosition])
                }
                // The open swipe menu is closed even when no edit callback was sent.
                itemTouchHelperExtension!!.closeOpened()
            })
            holder1.actionViewDelete.setOnClickListener(View.OnClickListener { v ->
                val currentPosition = holder.getAdapterPosition()
                if (currentPosition != RecyclerView.NO_POSITION) {
                    // The listener gets the item while it is still in data, and only then is the
                    // item removed. With three rows and a tap on index 1, the listener gets
                    // data[1], data shrinks to 2 and row 1 animates out.
                    onItemClickListener?.onPathItemDeleteClick(this.data[currentPosition])
                    doDelete(currentPosition)
                }
            })
        }
    }

    private fun doDelete(adapterPosition: Int) {
        // removeAt throws for an index outside 0 until size.
        data.removeAt(adapterPosition)
        notifyItemRemoved(adapterPosition)
    }

    fun move(from: Int, to: Int) {
        val fromItem = data.removeAt(from)
        // The item ends at index to, as notifyItemMoved tells the list: [A,B,C,D] with move(0, 2)
        // gives [B,C,A,D].
        data.add(to, fromItem)
        notifyItemMoved(from, to)
    }

    override fun getItemCount(): Int {
       return this.data.size
    }

    override fun getItemViewType(position: Int): Int {
        return PathsRecyclerAdapter.ITEM_TYPE_ACTION_WIDTH
    }

    open inner class ItemBaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var nameTv: TextView
        lateinit var dateTv: TextView
        lateinit var exportBtn: ImageView
        lateinit var openBtn: ImageView
        var viewContent: View? = null
        var actionContainer: View? = null
        var actionEditBtn: TextView? = null
        var actionDeleteBtn: TextView? = null

        init {
            nameTv = itemView.findViewById<View>(R.id.tv_path_title) as TextView
            dateTv = itemView.findViewById<View>(R.id.tv_path_date) as TextView
            exportBtn = itemView.findViewById<View>(R.id.iv_export) as ImageView
            openBtn = itemView.findViewById<View>(R.id.iv_open) as ImageView
            viewContent = itemView.findViewById<View>(R.id.view_list_main_content)
            actionContainer = itemView.findViewById<View>(R.id.view_list_repo_action_container)
            // Any layout used with these holders must contain the action container, because of the
            // !! here.
            actionEditBtn = actionContainer!!.findViewById<TextView>(R.id.tv_action_edit)
            actionDeleteBtn = actionContainer!!.findViewById<TextView>(R.id.tv_action_delete)
        }

        fun bind(pathWithLocations: PathWithLocations, onItemClickListener: OnClickListener?) {
            // Returning true consumes touches that reach the container itself, so they are not
            // passed up to the row's drag listener.
            actionContainer!!.setOnTouchListener { v, event -> true }
            nameTv.text = pathWithLocations.path.name
            dateTv.text = DateTimeUtils.format(pathWithLocations.path.createdDate, "MMM yyyy dd hh:mm a")

            // Touching the item starts a drag right away
           itemView.setOnTouchListener{ v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    itemTouchHelperExtension!!.startDrag(this)
                }
                // Returning true for every event keeps the whole gesture on itemView.
                true
            }

            // These lambdas keep the item from this bind, and rebinding a recycled holder replaces
            // them.
            exportBtn.setOnClickListener {
                onItemClickListener?.onPathItemExportClick(pathWithLocations)
            }
            openBtn.setOnClickListener {
                onItemClickListener?.onPathItemOpenClick(pathWithLocations)
            }
        }
    }

    inner open class ItemSwipeWithActionWidthViewHolder(itemView: View) : ItemBaseViewHolder(itemView), Extension {
        lateinit var actionViewDelete: View
        lateinit var actionViewEdit: View

        init {
            actionViewDelete = itemView.findViewById<View>(R.id.tv_action_delete)
            actionViewEdit = itemView.findViewById<View>(R.id.tv_action_edit)
        }

        override fun getActionWidth(): Float {
            // This width is the swipe distance, in pixels, and is 0 until the container has been
            // laid out.
            return actionContainer!!.getWidth().toFloat()
        }
    }

    inner class ItemNoSwipeViewHolder(itemView: View) : ItemBaseViewHolder(itemView) {

    }

    inner class ItemSwipeWithActionWidthNoSpringViewHolder(itemView: View) : ItemSwipeWithActionWidthViewHolder(itemView), Extension {
        override fun getActionWidth(): Float {
            return actionContainer!!.getWidth().toFloat()
        }
    }

    /**
     * Holder for the single-delete layout, with a delete action and no edit action.
     */
    inner class ItemViewHolderWithRecyclerWidth(itemView: View) : ItemBaseViewHolder(itemView) {
        lateinit var actionViewDelete: View

        init {
            actionViewDelete = itemView.findViewById(R.id.tv_action_delete)
        }
    }

    /**
     * onPathItemDeleteClick is sent before the item leaves the adapter's list.
     */
    interface OnClickListener {
        fun onPathItemOpenClick(item: PathWithLocations)
        fun onPathItemExportClick(item: PathWithLocations)
        fun onPathItemEditClick(item: PathWithLocations)
        fun onPathItemDeleteClick(item: PathWithLocations)
    }

    companion object {
        /**
         * View type codes read by onCreateViewHolder.
         */
        const val ITEM_TYPE_RECYCLER_WIDTH = 1000
        const val ITEM_TYPE_ACTION_WIDTH = 1001
        const val ITEM_TYPE_ACTION_WIDTH_NO_SPRING = 1002
        const val ITEM_TYPE_NO_SWIPE = 1003
    }
}
