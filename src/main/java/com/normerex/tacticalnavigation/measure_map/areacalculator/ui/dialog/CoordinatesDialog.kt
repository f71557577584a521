/*
 * Shows a given list of map points in a frameless dialog pinned to the top-left of the screen,
 * with each point rendered by CoordinatesAdapter. The list travels in the fragment arguments from
 * newInstance to setupRecyclerView, so it is kept when the fragment is recreated. The window's
 * position is set in onCreateView and its size in onStart, both through the dialog's window, which
 * must exist by then.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.dialog

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.toPx
import com.normerex.tacticalnavigation.measure_map.areacalculator.ui.adapter.CoordinatesAdapter
import com.google.android.gms.maps.model.LatLng

class CoordinatesDialog : DialogFragment(), LifecycleObserver {
    companion object {
        const val TAG = "CoordinatesDialog"
        private const val ARG_LAT_LNG_LIST = "arg.lat.lng.list"

        fun newInstance(list: List<LatLng>): CoordinatesDialog {
            val args = Bundle()
            val fragment = CoordinatesDialog()
            // The cast throws if the caller passes a List that is not an ArrayList;
            // putSerializable needs a Serializable value.
            args.putSerializable(ARG_LAT_LNG_LIST, list as ArrayList<LatLng>)
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var coordinatesRecyclerView: RecyclerView
    private var coordinatesAdapter: CoordinatesAdapter? = null

    // The activity is observed only until its creation event
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreated() {
        activity?.lifecycle?.removeObserver(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration happens on every attach and is paired with the removal in onCreated.
        activity?.lifecycle?.addObserver(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.measure_map_FullScreenDialog)
    }

    override fun onStart() {
        super.onStart()

        dialog!!.window!!.apply {
            // Width fills the screen and height is fixed at 300 converted by toPx; onStart runs on
            // each start, so this size is applied again after the dialog is shown.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 300.toPx)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // For a DialogFragment shown as a dialog, the dialog is created before onCreateView, so
        // dialog is set here; if the fragment is used as a plain embedded fragment, dialog is null
        // and the !! throws.
        dialog!!.window!!.apply {
            setGravity(Gravity.TOP or Gravity.LEFT)
            val layoutParams = attributes
            layoutParams.x = 0
            // With TOP or LEFT gravity, x and y are offsets from the top-left corner, so the
            // dialog sits flush left and 100 converted by toPx below the top.
            layoutParams.y = 100.toPx
            this.attributes = layoutParams

            Log.d(TAG, String.format("Positioning DialogFragment to: x %d; y %d", layoutParams.x, layoutParams.y))
        }

        return inflater.inflate(R.layout.measure_map_dialog_coordinates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        coordinatesRecyclerView = view.findViewById(R.id.rv_coordinates)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        coordinatesRecyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        coordinatesAdapter = CoordinatesAdapter()
        coordinatesRecyclerView.adapter = coordinatesAdapter

        // The arguments must hold the list from newInstance; if it is missing, casting null to the
        // non-null ArrayList type throws.
        coordinatesAdapter?.submitAll(arguments?.getSerializable(ARG_LAT_LNG_LIST) as ArrayList<LatLng>)
    }
}
