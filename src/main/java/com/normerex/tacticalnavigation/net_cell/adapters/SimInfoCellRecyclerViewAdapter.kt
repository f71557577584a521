/*
 * Shows a list of strings as rows in a RecyclerView, one text row per string. setList swaps in a
 * new list and asks the view to rebind every row. onCreateViewHolder inflates the row layout, and
 * onBindViewHolder puts the string at each position into that row's text view.
 */
package com.normerex.tacticalnavigation.net_cell.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.normerex.tacticalnavigation.R

class SimInfoCellRecyclerViewAdapter(var context: Context) :
    RecyclerView.Adapter<SimInfoCellRecyclerViewAdapter.SimInfoCellViewHolder>() {


    /**
     * Starts empty, so getItemCount returns 0 until setList is called.
     */
    private var cellsLiist: ArrayList<String> = ArrayList()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimInfoCellViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val photoView = layoutInflater.inflate(R.layout.net_cell_item_sim_info_cell, parent, false)
        return SimInfoCellViewHolder(photoView)
    }

    override fun getItemCount(): Int = cellsLiist!!.size

    override fun onBindViewHolder(holder: SimInfoCellViewHolder, position: Int) {
        val data = cellsLiist!!.get(position)
        holder.bindPhoto(data!!)
        Log.d("WWWWWW", "QQQQ = " + position)
    }

    /**
     * Keeps the caller's list itself rather than a copy, and notifyDataSetChanged redraws every
     * visible row.
     */
    fun setList(cellInfoList: ArrayList<String>) {
        this.cellsLiist = cellInfoList
        notifyDataSetChanged()
    }


    class SimInfoCellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView

        fun bindPhoto(item: String) {
            view.findViewById<TextView>(R.id.item_sim_info_cell_txt1).text = (item)
        }
    }

}
