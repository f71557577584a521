/*
 * Shows the saved measurement paths in a swipeable list and returns the user's choice to the
 * calling screen. onCreate binds the views, builds the adapter and touch helper, and subscribes to
 * the view model's fetchPathItems LiveData. Only after that does it ask the view model to load,
 * and each list that arrives goes to the adapter's updateData. The adapter reports row actions
 * through the OnClickListener methods. Delete goes to the view model and keeps the screen open.
 * Open, edit and export finish with RESULT_OK and pass the path's id plus flags as extras. Back
 * and the up arrow finish with RESULT_CANCELED.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.data.db.entries.PathWithLocations
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.DividerItemDecoration
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.ItemTouchHelperCallback
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.PathsRecyclerAdapter
import com.normerex.tacticalnavigation.measure_map.areacalculator.swiperecyclerview.extention.ItemTouchHelperExtension
import com.normerex.tacticalnavigation.measure_map.areacalculator.viewmodel.MeasureMapViewModel

class MeasureMapSavedMeasurementsActivity : AppCompatActivity(), PathsRecyclerAdapter.OnClickListener {
    private lateinit var savedMeasurementsToolbar: Toolbar
    private var mRecyclerView: RecyclerView? = null
    private var mAdapter: PathsRecyclerAdapter? = null
    private var mItemTouchHelper: ItemTouchHelperExtension? = null
    private var mCallback: ItemTouchHelperExtension.Callback? = null

    private val measureMapViewModel: MeasureMapViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measure_map_activity_saved_measurements)
        findViews()
        setToolbar()
        initFields()
        // setUpRecyclerView must come before observeData, because the observer passes data through
        // mAdapter?.updateData, which drops the list without error if the adapter is still null.
        setUpRecyclerView()
        observeData()
        // The load is requested only after the observer is registered, so the result has a
        // subscriber to reach.
        measureMapViewModel.fetchPathItems()
    }

    private fun observeData() {
        measureMapViewModel.fetchPathItems.observe(this){data->
            mAdapter?.updateData(data)
        }
    }

    private fun findViews() {
        savedMeasurementsToolbar = findViewById(R.id.saved_measurements_toolbar)
        mRecyclerView = findViewById(R.id.recycler_main)
    }

    private fun setUpRecyclerView() {
        // The !! throws if findViews has not yet set mRecyclerView.
        mRecyclerView!!.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(this)
            mAdapter = PathsRecyclerAdapter(this).apply {
                onItemClickListener = this@MeasureMapSavedMeasurementsActivity
            }
            recyclerView.adapter = mAdapter
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.addItemDecoration(DividerItemDecoration(this))
            mCallback = ItemTouchHelperCallback()
            mItemTouchHelper = ItemTouchHelperExtension(mCallback!!).also {
                it.attachToRecyclerView(recyclerView)
            }
           // The adapter receives the same helper that was just attached to this list.
           mItemTouchHelper?.let {
               mAdapter?.setItemTouchHelperExtension(it)
           }
        }
    }

    private fun initFields() {

    }

    private fun setToolbar() {
        setSupportActionBar(savedMeasurementsToolbar)
        supportActionBar?.apply {
            title = "SAVED MEASUREMENTS"
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        // An empty intent with RESULT_CANCELED tells the caller that nothing was chosen; the up
        // arrow reaches this too through onSupportNavigateUp.
        setResult(RESULT_CANCELED, intent)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true;
    }

    override fun onPathItemDeleteClick(item: PathWithLocations) {
        // This method does not touch the adapter itself, and the screen stays open after the
        // delete request.
        measureMapViewModel.deletePath(item)
    }

    override fun onPathItemEditClick(item: PathWithLocations) {

        // Edit and open send the same extras and differ only in selected.is.edit, which lets the
        // caller tell the two apart.
        val intent = Intent()
        intent.putExtra("selected.item.id" , item.path.pathId)
        intent.putExtra("selected.is.edit" , true)
        intent.putExtra("selected.export" , false)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onPathItemOpenClick(item: PathWithLocations) {
        val intent = Intent()
        intent.putExtra("selected.item.id" , item.path.pathId)
        intent.putExtra("selected.is.edit" , false)
        intent.putExtra("selected.export" , false)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onPathItemExportClick(item: PathWithLocations) {
        val intent = Intent()
        intent.putExtra("selected.item.id" , item.path.pathId)
        // Unlike edit and open, export puts no selected.is.edit extra, so the caller gets its own
        // default for that key.
        intent.putExtra("selected.export" , true)
        setResult(RESULT_OK, intent)
        finish()
    }


}
