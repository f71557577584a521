/*
 * Shows one location in seven coordinate formats as radio buttons and returns the format the user
 * picks. The caller's CoordinateFormatTypeItem extra supplies the latitude, the longitude and the
 * current type. onCreate binds the views, sets up the toolbar and the radio listener, reads the
 * extra, checks the matching button and then fills in the button labels.
 * selectedCoordinateFormatType is the shared state: the extra and the radio listener write it, and
 * onBackPressed sends its value back as the result, so the up arrow and the BACK key both return
 * the choice.
 */
package com.normerex.tacticalnavigation.measure_map.areacalculator.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.normerex.tacticalnavigation.R
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.CoordinateFormatType
import com.normerex.tacticalnavigation.measure_map.areacalculator.common.CoordinateFormatTypeItem
import com.normerex.tacticalnavigation.measure_map.areacalculator.utils.CoordinateConverter

class MeasureMapCoordinatesFormatTypesActivity : AppCompatActivity() {

    lateinit var coordinatesFormatTypeToolbar: Toolbar

    lateinit var coordinatesRadioGroup: RadioGroup

    lateinit var decDegsRadioButton: RadioButton

    lateinit var decDegsMicroRadioButton: RadioButton

    lateinit var decMinsRadioButton: RadioButton

    lateinit var degMinSecsRadioButton: RadioButton

    lateinit var decMinsSecsRadioButton: RadioButton

    lateinit var utmRadioButton: RadioButton

    lateinit var mgrsUsngRadioButton: RadioButton

    /**
     * This is the type reported back as the result; it stays DEFAULT only until getData overwrites
     * it from the extra.
     */
    private var selectedCoordinateFormatType = CoordinateFormatType.DEFAULT
    /**
     * Both coordinates stay 0.0 until getData copies them from the extra, so setCoordinates must
     * run after getData.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.measure_map_activity_display_coord)
        // Views must be bound first, because every later step reads these lateinit fields and
        // would throw if they were unset.
        findAllViews()
        setToolbar()
        // The listener is installed before initFields checks a button, so that programmatic check
        // fires it too; it maps the id back to the same type and leaves the selection unchanged.
        setListeners()
        getData()
        initFields()
        setCoordinates()

    }

    private fun initFields() {
            // This block runs only when the intent also yields a string under the key; the type
            // itself is still read from the parcelable under that same key.
            intent.getStringExtra("open.coordinate.type.activity")?.let {
                selectedCoordinateFormatType = CoordinateFormatType.fromString(
                    intent.getParcelableExtra<CoordinateFormatTypeItem>("open.coordinate.type.activity")!!.type
                )
            }
            // toId picks the radio button id for the current type, so the screen opens with the
            // caller's format already selected.
            coordinatesRadioGroup.check(selectedCoordinateFormatType.toId())
    }

    private fun getData() {
        // The !! makes a missing extra throw here, so the activity cannot start without a
        // CoordinateFormatTypeItem.
        latitude = intent.getParcelableExtra<CoordinateFormatTypeItem>("open.coordinate.type.activity")!!.latitude
        longitude = intent.getParcelableExtra<CoordinateFormatTypeItem>("open.coordinate.type.activity")!!.longitude
        intent.getParcelableExtra<CoordinateFormatTypeItem>("open.coordinate.type.activity")?.let {
            selectedCoordinateFormatType = CoordinateFormatType.fromString(
                intent.getParcelableExtra<CoordinateFormatTypeItem>("open.coordinate.type.activity")!!.type
            )
        }
    }

    private fun setListeners() {
        // Keeps selectedCoordinateFormatType in step with the checked button; an id outside these
        // seven leaves it unchanged.
        coordinatesRadioGroup.setOnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.rb_mgrs_usng -> selectedCoordinateFormatType = CoordinateFormatType.MGRS_USNG
                R.id.rb_utm -> selectedCoordinateFormatType = CoordinateFormatType.UTM
                R.id.rb_dec_degs -> selectedCoordinateFormatType = CoordinateFormatType.DEC_DEGS
                R.id.rb_dec_degs_micro -> selectedCoordinateFormatType =
                    CoordinateFormatType.DEC_DEGS_MICRO
                R.id.rb_dec_mins -> selectedCoordinateFormatType = CoordinateFormatType.DEC_MINS
                R.id.rb_dec_mins_secs -> selectedCoordinateFormatType =
                    CoordinateFormatType.DEC_MINS_SECS
                R.id.rb_deg_min_secs -> selectedCoordinateFormatType =
                    CoordinateFormatType.DEG_MIN_SECS
            }
        }
    }

    private fun setToolbar() {
        setSupportActionBar(coordinatesFormatTypeToolbar)
        supportActionBar?.let {
            it.title = "DISPLAY COORDINATES"
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
    }

    override fun onBackPressed() {
        val intent = Intent().apply {
            // The type goes back as its value under the same key as the incoming extra, and
            // setResult runs before super so the result is set before the activity finishes.
            putExtra("open.coordinate.type.activity", selectedCoordinateFormatType.value)
        }
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends the toolbar up arrow through onBackPressed so that it also returns the selected
        // type.
        onBackPressed()
        return true
    }

    private fun findAllViews() {
        coordinatesFormatTypeToolbar = findViewById(R.id.display_coord_toolbar)
        coordinatesRadioGroup = findViewById(R.id.rg_coordinates)
        decDegsRadioButton = findViewById(R.id.rb_dec_degs)
        decDegsMicroRadioButton = findViewById(R.id.rb_dec_degs_micro)
        decMinsRadioButton = findViewById(R.id.rb_dec_mins)
        degMinSecsRadioButton = findViewById(R.id.rb_deg_min_secs)
        decMinsSecsRadioButton = findViewById(R.id.rb_dec_mins_secs)
        utmRadioButton = findViewById(R.id.rb_utm)
        mgrsUsngRadioButton = findViewById(R.id.rb_mgrs_usng)
    }

    private fun setCoordinates() {

        // Each format is computed separately for latitude and longitude, with the boolean true for
        // latitude and false for longitude, and the two halves are joined by four spaces; UTM and
        // MGRS take both values in a single call.
        val degMinSecsLat = CoordinateConverter.degMinSecs(latitude, true)
        val degMinSecsLon = CoordinateConverter.degMinSecs(longitude, false)
        val degMinSecs = "$degMinSecsLat    $degMinSecsLon"
        val decDegsLat = CoordinateConverter.decDegs(latitude)
        val decDegsLon = CoordinateConverter.decDegs(longitude)
        val decDegs = "$decDegsLat    $decDegsLon"
        val decDegsMicroLat = CoordinateConverter.decDegsMicro(latitude, true)
        val decDegsMicroLon = CoordinateConverter.decDegsMicro(longitude, false)
        val decDegsMicro = "$decDegsMicroLat    $decDegsMicroLon"
        val decMinsLat = CoordinateConverter.decMins(latitude, true)
        val decMinsLon = CoordinateConverter.decMins(longitude, false)
        val decMins = "$decMinsLat    $decMinsLon"
        val decMinSecsLat = CoordinateConverter.decMinSecs(latitude, true)
        val decMinSecsLon = CoordinateConverter.decMinSecs(longitude, false)
        val decMinSecs = "$decMinSecsLat    $decMinSecsLon"
        val utm = CoordinateConverter.utmFromLatLon(latitude, longitude)
        val mgrsUsng = CoordinateConverter.mgrsFromLatLon(latitude, longitude)

        // Each label gets a green span from 0 to the label's length, so renaming a label means
        // changing its end index; here 8 covers "Dec Degs" and leaves out the trailing space
        // before the newline.
        val decDegsSpan = SpannableString("Dec Degs \n$decDegs")
        decDegsSpan.setSpan(
            ForegroundColorSpan(Color.GREEN),
            0,
            8,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        decDegsRadioButton.text = decDegsSpan
        // 14 is the length of "Dec Degs Micro", the text before the newline.
        val decDegsMicroSpan = SpannableString("Dec Degs Micro\n$decDegsMicro")
        decDegsMicroSpan.setSpan(
            ForegroundColorSpan(Color.GREEN),
            0,
            14,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        decDegsMicroRadioButton.text = decDegsMicroSpan
        val decMinsSpan = SpannableString("Dec Mins\n$decMins")
        decMinsSpan.setSpan(ForegroundColorSpan(Color.GREEN), 0, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        decMinsRadioButton.text = decMinsSpan
        // 12 matches "Deg Min Secs", and 13 below matches "Dec Mins Secs".
        val degMinSecsSpan = SpannableString("Deg Min Secs\n$degMinSecs")
        degMinSecsSpan.setSpan(
            ForegroundColorSpan(Color.GREEN),
            0,
            12,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        degMinSecsRadioButton.text = degMinSecsSpan
        val decMinsSecsSpan = SpannableString("Dec Mins Secs\n$decMinSecs")
        decMinsSecsSpan.setSpan(
            ForegroundColorSpan(Color.GREEN),
            0,
            13,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        decMinsSecsRadioButton.text = decMinsSecsSpan
        val utmSpan = SpannableString("UTM\n$utm")
        // 3 and 10 are the lengths of "UTM" and "MGRS, USNG", so only the labels are colored and
        // the coordinate text is not.
        utmSpan.setSpan(ForegroundColorSpan(Color.GREEN), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        utmRadioButton.text = utmSpan
        val mgrsSpan = SpannableString("MGRS, USNG\n$mgrsUsng")
        mgrsSpan.setSpan(ForegroundColorSpan(Color.GREEN), 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        mgrsUsngRadioButton.text = mgrsSpan

    }

}
