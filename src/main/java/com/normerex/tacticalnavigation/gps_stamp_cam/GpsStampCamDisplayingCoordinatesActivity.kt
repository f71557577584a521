/*
 * Lists the coordinate display formats the user can pick from and records the choice. onCreate
 * sets up a RecyclerView whose adapter pairs each format title with a fixed sample coordinate
 * string. Tapping a row writes its position into the shared GpsStampCamAppManager as cordType,
 * saves it at once, and redraws the list so the selection dot moves. The settings screen uses the
 * same stored position to pick its format title.
 */
package com.normerex.tacticalnavigation.gps_stamp_cam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.gps_stamp_cam.utils.GpsStampCamAppManager

class GpsStampCamDisplayingCoordinatesActivity : AppCompatActivity() {
    companion object {
        /**
         * Opens this screen from any Context with no extras, since the current choice is read from
         * GpsStampCamAppManager.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    GpsStampCamDisplayingCoordinatesActivity::class.java
                )
            )
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.not_cam_pro_activity_displaying_coordinates)

        val recyclerView = findViewById<View>(R.id.recView) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = CoordinatesdAdapter()
    }

    fun btnBackClick(view: View?) {
        finish()
    }


    /**
     * arrTitles and arrCoord are parallel arrays: entry i of each describes the same format, and i
     * is the value stored as cordType, so both must keep the same length and order.
     */
    private inner class CoordinatesdAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var arrTitles =
            arrayOf("Dec Degs", "Dec Degs Micro", "Dec Mins", "Deg Min Secs", "Dec Mins Secs", "UTM", "MGRS, USNG")
        var arrCoord = arrayOf(
            "38.959390°  -95.265483°", "38.959390N  95.265483W",
            "3857.5634N  09515.92890W", "38°57'33.804\"N  95°15'55.739\"W", "385733.804N  0951555.739W",
            "15S 303704E  4314710N", "15S UD 03704 14710"
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.not_cam_pro_item_selected_cord, parent, false)
            return RegularViewHolder(view)
        }

        override fun onBindViewHolder(hol: RecyclerView.ViewHolder, position: Int) {
            val holder = hol as RegularViewHolder
            holder.txtTitle.text = arrTitles[position]
            holder.txtCoord.text = arrCoord[position]
            // Only the row whose position equals the stored cordType shows its dot as selected.
            holder.imgDot.isSelected = GpsStampCamAppManager.getInstance().cordType == position
            // The position is kept in the tag so the click listener reads the row this view was
            // bound for; tapping the sixth row, for example, stores cordType 5.
            holder.itemView.tag = position
            holder.itemView.setOnClickListener { v ->
                GpsStampCamAppManager.getInstance().cordType = v.tag as Int
                GpsStampCamAppManager.getInstance().save()
                // A full refresh rebinds both the previously selected row and the new one, so both
                // dots update.
                notifyDataSetChanged()
            }
        }

        override fun getItemCount(): Int {
            return arrTitles.size
        }

        private inner class RegularViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var imgDot: ImageView
            var txtTitle: TextView
            var txtCoord: TextView

            init {
                imgDot = itemView.findViewById<View>(R.id.imgDot) as ImageView
                txtTitle = itemView.findViewById<View>(R.id.txtTitle) as TextView
                txtCoord = itemView.findViewById<View>(R.id.txtCoord) as TextView
            }
        }
    }
}
