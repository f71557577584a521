/*
 * Shows a list of map points as numbered rows, each with its coordinates in the user's chosen
 * format and, except for the last row, the distance to the next point in the chosen unit.
 * onBindViewHolder works out that distance from the adapter's current list and hands it to
 * ViewHolder.bind, which reads both display preferences itself on every bind. Because each row
 * depends on its neighbour, submitAll rebinds all rows once a new list lands. Row clicks go to the
 * optional onItemClickListener.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.CoordinateFormatType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.LengthConverter
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.MeasurementUnitType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.roundTo
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.preference.PreferenceManager
import com.normerex.tacticalnavigation.measure_map.areacalculator.utils.CoordinateConverter
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

class CoordinatesAdapter :
    ListAdapter<LatLng, CoordinatesAdapter.ViewHolder>(DiffCallback) {
    interface OnClickListener {
        fun onItemClick(latLng: LatLng)
    }

    /**
     * Read at bind time and captured in each row's click handler; while it is null, clicks do
     * nothing.
     */
    var onItemClickListener: OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder.newInstance(parent)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The distance is measured forward, from this point to the next, in metres as
        // SphericalUtil returns it. With three points, rows 0 and 1 get a distance and row 2 gets
        // 0.0, which is never shown because that row is marked last.
        val nextItemPosition = position + 1
        val distance = if (nextItemPosition >= itemCount) 0.0
        else SphericalUtil.computeDistanceBetween(getItem(position), getItem(nextItemPosition))

        holder.bind(
            latLng = getItem(position),
            isLast = position == (itemCount - 1),
            distance = distance,
            onItemClickListener = onItemClickListener
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val pinNumberTv: TextView = itemView.findViewById(R.id.tv_pin_number)
        private val latTv: TextView = itemView.findViewById(R.id.tv_lat)
        private val lngTv: TextView = itemView.findViewById(R.id.tv_lng)
        private val distanceTv: TextView = itemView.findViewById(R.id.tv_distance)

        fun bind(
            latLng: LatLng,
            isLast: Boolean,
            distance: Double,
            onItemClickListener: OnClickListener?
        ) {
            // The pin number is one-based, so the first row shows "1".
            pinNumberTv.text = (adapterPosition + 1).toString()
            // This raw text is replaced below by the branch that matches the coordinate format
            // preference.
            latTv.text = latLng.latitude.toString()
            lngTv.text = latLng.longitude.toString()

            // The preference is read on each bind, so a changed setting shows up once rows are
            // rebound; the !! throws if getValueForKey returns null.
            when (CoordinateFormatType.fromString(
                PreferenceManager(itemView.context).getValueForKey(
                    "user.pref.displaying.coordinates",
                    CoordinateFormatType.DEFAULT.value
                )!!
            )) {
                CoordinateFormatType.DEC_DEGS -> {
                    latTv.text = CoordinateConverter.decDegs(latLng.latitude)
                    lngTv.text = CoordinateConverter.decDegs(latLng.longitude)
                }
                CoordinateFormatType.DEC_DEGS_MICRO -> {
                    latTv.text = CoordinateConverter.decDegsMicro(latLng.latitude, true)
                    lngTv.text = CoordinateConverter.decDegsMicro(latLng.longitude, false)
                }
                CoordinateFormatType.DEC_MINS -> {
                    latTv.text = CoordinateConverter.decMins(latLng.latitude, true)
                    lngTv.text = CoordinateConverter.decMins(latLng.longitude, false)
                }
                CoordinateFormatType.DEG_MIN_SECS -> {
                    latTv.text = CoordinateConverter.degMinSecs(latLng.latitude, true)
                    lngTv.text = CoordinateConverter.degMinSecs(latLng.longitude, false)
                }
                CoordinateFormatType.DEC_MINS_SECS -> {
                    latTv.text = CoordinateConverter.decMinSecs(latLng.latitude, true)
                    lngTv.text = CoordinateConverter.decMinSecs(latLng.longitude, false)
                }
                // UTM and MGRS/USNG are single combined strings, so they fill the latitude view
                // and the longitude view is cleared.
                CoordinateFormatType.UTM -> {
                    latTv.text = CoordinateConverter.utmFromLatLon(latLng.latitude, latLng.longitude)
                    lngTv.text = ""
                }
                CoordinateFormatType.MGRS_USNG -> {
                    latTv.text =
                        CoordinateConverter.mgrsFromLatLon(latLng.latitude, latLng.longitude)
                    lngTv.text = ""
                }
            }

            if (isLast) {
                // INVISIBLE rather than GONE keeps the last row the same size as the others.
                distanceTv.visibility = View.INVISIBLE
            } else {
                when (MeasurementUnitType.fromString(
                    PreferenceManager(distanceTv.context).getValueForKey(
                        "user.pref.measure.units",
                        MeasurementUnitType.DEFAULT.value
                    )!!
                )) {
                    MeasurementUnitType.FOOT -> {
                        distanceTv.text =
                            "${LengthConverter.meterToFeet(distance).roundTo(1)} ft"
                    }
                    MeasurementUnitType.FOOT_MILE -> {
                        val feet = LengthConverter.meterToFeet(distance)
                        // Switch to miles once the distance exceeds one mile (5280 ft)
                        distanceTv.text = if (feet > 5280) {
                            "${LengthConverter.meterToMile(distance).roundTo(1)} mi"
                        } else {
                            "${feet.roundTo(1)} ft"
                        }
                    }
                    // This unit set shows distances in feet only, with no switch to miles.
                    MeasurementUnitType.FOOT_MILE_ACRE -> {
                        distanceTv.text =
                            "${LengthConverter.meterToFeet(distance).roundTo(1)} ft"
                    }
                    MeasurementUnitType.YARD -> {
                        // Metres are divided by metres per yard: 1000 m gives 1000 / 0.9144 ≈
                        // 1093.6 yd before roundTo.
                        distanceTv.text = "${(distance / 0.9144).roundTo(1)} yd"
                    }
                    MeasurementUnitType.NMI -> {
                        // One nautical mile is 1852 m, so 3704 m gives 2.0 nmi.
                        distanceTv.text = "${(distance / 1852.0).roundTo(1)} nmi"
                    }
                    MeasurementUnitType.METRIC -> {
                        distanceTv.text = "${distance.roundTo(1)} m"
                    }
                }
                distanceTv.visibility = View.VISIBLE
            }

            // The listener is set again on every bind so that a recycled view reports its current
            // point, not the one it showed before.
            itemView.setOnClickListener {
                onItemClickListener?.onItemClick(latLng)
            }
        }

        companion object {
            /**
             * attachToRoot is false because RecyclerView adds the row view to the list itself.
             */
            fun newInstance(parent: ViewGroup) =
                ViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.measure_map_item_coordinat, parent, false)
                )
        }
    }

    /**
     * ListAdapter computes the diff off the main thread. The passed list should not be changed
     * after submission. Once it is in, every row is rebound, because a row's distance and pin
     * number depend on its neighbours.
     */
    fun submitAll(latLngs: List<LatLng>) {
        // A neighbour change alters rows that the diff sees as unchanged. Appending a point gives
        // the old last row a next point, so that row must now show a distance.
        submitList(latLngs) { notifyItemRangeChanged(0, itemCount) }
    }

    companion object DiffCallback : DiffUtil.ItemCallback<LatLng>() {
        /**
         * Items match only when they are the same object, so an equal LatLng held in a new
         * instance counts as a different item.
         */
        override fun areItemsTheSame(oldItem: LatLng, newItem: LatLng): Boolean {
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: LatLng, newItem: LatLng): Boolean {
            // DiffUtil calls this only for pairs that passed the identity check above, so it
            // returns true for each of them.
            return oldItem == newItem
        }
    }
}
