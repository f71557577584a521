/*
 * Runs a full-screen camera viewfinder with digital zoom, colour tint, exposure, saturation and
 * white-balance controls, plus photo capture and video recording. Frames from CameraLoader pass
 * through a GPUImage filter chain (scale, monochrome tint, saturation, exposure, movie writer)
 * shown in a GPUImageView. Hardware zoom is applied first and the rest is made up by the scale
 * filter. The view and filters are rebuilt in each onResume after the camera opens, and torn down
 * in onPause. A 500 ms timer works with accelerometer events to autofocus once the device has been
 * still for a second. Zoom, tint, white balance and autofocus choice are saved in onPause and
 * restored in onCreate.
 */
package com.normerex.tacticalnavigation.binoculars_15x;

import android.Manifest;
import android.animation.Animator;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.normerex.tacticalnavigation.Application;
import com.normerex.tacticalnavigation.R;
import com.normerex.tacticalnavigation.binoculars_15x.utils.Binoculars15xFileManager;
import com.normerex.tacticalnavigation.geo_camera.utils.CameraLoader;
import com.normerex.tacticalnavigation.compass_utm.utils.Compass;
import com.normerex.tacticalnavigation.compass_utm.widgets.CompassView;
import com.normerex.tacticalnavigation.geo_camera.utils.GPUImageMonochromeFilter;
import com.normerex.tacticalnavigation.binoculars_15x.utils.UserDefaults;
import com.normerex.tacticalnavigation.binoculars_15x.widgets.RollerView;
import com.normerex.tacticalnavigation.binoculars_15x.widgets.VerticalSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class Binoculars15xMainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
		View.OnClickListener, SensorEventListener {

	/**
	 * Upper bound for currentZoom. zoomIn clamps to the range 1 to 45, and the roller stops
	 * animating at either end.
	 */
	private static final float TOTAL_ZOOM = 45.0f;

	private ImageView btnSwitchCamera;
	private RelativeLayout layRoot;

	private ImageView btnAuto;
	private ImageView btnCapture;
	private ImageView btnCloudy;
	private ImageView btnDaylight;
	private ImageView btnFlash;
	private ImageView btnFluorescent;
	private ImageView btnGreen;
	private ImageView btnIncandescent;
	private ImageView btnNoColor;
	private ImageView btnRecord;
	private ImageView btnRed;
	private ImageView btnYellow;
	private ImageView imgFocus;
	private ImageView imgGallery;
	private ToggleButton focusButton;
	private View viewAnim;

	private CameraLoader cameraLoader;
	private Compass compass;
	private GPUImageView mGPUImageView;

	private GPUImageTransformFilter scaleFilter;
	private GPUImageMonochromeFilter monochromeFilter;
	private GPUImageSaturationFilter saturationFilter;
	private GPUImageExposureFilter exposureFilter;
	private GPUImageMovieWriter mMovieWriter;

	/**
	 * Tint code 0 to 3, matching the cases in updateEffect and updateLightButtons and the numeric
	 * tags on the tint buttons.
	 */
	private int currentEffect;
	/**
	 * White-balance code 1 to 5, matching updateWhiteBalance and the numeric tags on the
	 * white-balance buttons. It defaults to 1 (auto) when nothing is saved.
	 */
	private int currentWhiteBalance;
	/**
	 * Rotation in degrees (0, 90 or 270) from the orientation listener. It is passed to the movie
	 * writer and to saveToPictures, so files match how the device is held.
	 */
	private int screenDegree = 0;
	private float startX;

	private boolean isRecording;
	private File recordFile;

	private Timer timer;
	/**
	 * Set by needFocus when the device moves or after a touch focus. It is cleared by autoFocus
	 * only when the camera is in auto or macro focus mode.
	 */
	private boolean needFocus;

	private boolean autoFocusEnabled;
	/**
	 * Time in milliseconds of the latest needFocus call. The focus timer waits until more than
	 * 1000 ms have passed since then.
	 */
	private long lastNeedFocus;

	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	private OrientationEventListener myOrientationEventListener;
	/**
	 * Elapsed recording time in whole seconds. The video timer task adds one each second and
	 * stopVideoTimer resets it.
	 */
	private long duration = 0;

	private SensorManager mSensorManager;
	private Sensor mAccel;

	/**
	 * Extra scale applied by the transform filter on top of hardware zoom. It is 1 while hardware
	 * zoom covers currentZoom.
	 */
	private float currentScale = 1.0f;

	private TextView txtDuration;
	private TextView txtInfo;
	private TextView txtZoom;
	private View layInfo;
	private VerticalSeekBar exposureSeekBar;
	private VerticalSeekBar saturationSeekBar;

	private int screenHeight, screenWidth;

	private Timer timerVideo;
	private TimerTask tTask;

	private boolean isFlashOn;

	private boolean hasFlash;

	/**
	 * Previous accelerometer reading per axis. mInitialized makes the first event compare against
	 * itself, giving zero deltas.
	 */
	private float mLastX=0.0f, mLastY=0.0f, mLastZ=0.0f;
	private boolean mInitialized;

	/**
	 * Total zoom factor shown to the user, kept between 1 and TOTAL_ZOOM and persisted across
	 * sessions.
	 */
	private float currentZoom = 1.0f;

	private Handler focusHandler = new Handler();
	/**
	 * Hides the focus indicator. It is posted one second after a focus result, and removed when a
	 * new touch focus begins.
	 */
	private Runnable focusRunnable = new Runnable() {
		@Override
		public void run() {
			imgFocus.setVisibility(View.GONE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are locked to landscape before the layout is set; other devices keep the
		// manifest orientation.
		if(getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.binoculars_15x_activity_main);

		// Must run before initGpuImageView and startRecording, which size the preview and the
		// video from screenWidth and screenHeight.
		initScreenSize();

		CompassView compassView = findViewById(R.id.compass);
		compassView.setDegrees(0.0f);
		compassView.setBackgroundColor(Color.parseColor("#232323"));
		compassView.setLineColor(Color.WHITE);
		compassView.setTextColor(Color.WHITE);
		compassView.setShowMarker(false);
		compassView.setRangeDegrees(270);
		// The Compass drives both the strip view and the heading text. It is started in onResume
		// and stopped in onPause.
		compass = new Compass(this);
		compass.setArrowImageView(compassView);
		TextView txtHeading = findViewById(R.id.txtHeading);
		compass.setAzimuthTextView(txtHeading,true);

		layInfo = findViewById(R.id.layInfo);
		txtInfo = (TextView)findViewById(R.id.txtInfo);
		txtZoom = (TextView)findViewById(R.id.txtZoom);
		focusButton = (ToggleButton)findViewById(R.id.focusButton);
		txtDuration = (TextView)findViewById(R.id.txtDuration);

		viewAnim = findViewById(R.id.viewAnim);
		layRoot = (RelativeLayout)findViewById(R.id.layRoot);
		imgFocus = (ImageView)findViewById(R.id.imgFocus);

		btnFlash = (ImageView)findViewById(R.id.btnFlash);
		btnCapture = (ImageView)findViewById(R.id.btnCapture);
		btnRecord = (ImageView)findViewById(R.id.btnRecord);
		imgGallery = (ImageView)findViewById(R.id.imgGallery);

		btnNoColor = (ImageView)findViewById(R.id.btnNoColor);
		btnRed = (ImageView)findViewById(R.id.btnRed);
		btnGreen = (ImageView)findViewById(R.id.btnGreen);
		btnYellow = (ImageView)findViewById(R.id.btnYellow);

		btnAuto = (ImageView)findViewById(R.id.btnAuto);
		btnDaylight = (ImageView)findViewById(R.id.btnDaylight);
		btnFluorescent = (ImageView)findViewById(R.id.btnFluorescent);
		btnIncandescent = (ImageView)findViewById(R.id.btnIncandescent);
		btnCloudy = (ImageView)findViewById(R.id.btnCloudy);

		btnAuto.setOnClickListener(this);
		btnDaylight.setOnClickListener(this);
		btnFluorescent.setOnClickListener(this);
		btnIncandescent.setOnClickListener(this);
		btnCloudy.setOnClickListener(this);

		btnNoColor.setOnClickListener(this);
		btnRed.setOnClickListener(this);
		btnGreen.setOnClickListener(this);
		btnYellow.setOnClickListener(this);

		focusButton.setOnClickListener(this);
		btnFlash.setOnClickListener(this);
		btnCapture.setOnClickListener(this);
		btnRecord.setOnClickListener(this);
		imgGallery.setOnClickListener(this);

		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		cameraLoader = new CameraLoader(this);

		btnSwitchCamera = (ImageView)findViewById(R.id.btnSwitchCamera);
		btnSwitchCamera.setOnClickListener(this);

		// The switch button stays visible only with two or more cameras.
		if(cameraLoader.NumberOfCameras >= 2) {
		}
		else {
			btnSwitchCamera.setVisibility(View.INVISIBLE);
		}

		// Called when the device orientation changes
		myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) return;

				// Angles from 45 up to 135 map to 90, from 135 up to 225 map to 0, from 225 up to
				// 315 map to 270, and the rest map to 0. For example, 100 gives 90 and 200 gives
				// 0.
				if (orientation < 315 && orientation >= 45) {
					if(orientation >= 45 && orientation < 135) {
						screenDegree = 90;
					}
					else if(orientation >= 135  && orientation <225) {
						screenDegree = 0;
					}
					else if(orientation >= 225 && orientation < 315) {
						screenDegree = 270;
					}
				} else {
					screenDegree = 0;
				}
			}
		};

		hasFlash = getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

		// The record button is hidden below API 18, so recording can only start from API 18
		// upward.
		if (Build.VERSION.SDK_INT < 18) {
			btnRecord.setVisibility(View.GONE);
		}

		// One Timer serves all recordings. Each recording schedules a fresh task on it, and it is
		// cancelled only in onDestroy.
		timerVideo = new Timer();

		final RollerView roller = (RollerView)findViewById(R.id.roll);
		roller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				try {
					// Each move zooms by the horizontal distance since the last event, then makes
					// that point the new reference. A 30 px drag to the right raises zoom by 0.3.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startX = event.getX();
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						float distance = event.getX() - startX;
						startX = event.getX();
						// Moves under one pixel are ignored. The zoom stays put, and startX has
						// already moved to the current point.
						if (Math.abs(distance) < 1)
							return false;
						zoomIn(distance);
						// The roller graphic turns only while zoom is strictly inside its bounds,
						// so it stops at 1x and at 45x.
						if(currentZoom > 1.0f && currentZoom < TOTAL_ZOOM) {
							roller.setStep(distance);
							roller.invalidate();
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		findViewById(R.id.btnTurnOn).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Binoculars15xMainActivity.this);
				builder.setTitle("©");
				// A long press shows the text produced by bbb from this hex string.
				builder.setMessage(bbb("546869732070726f64756374206f776e657220697320224c6f6f726a222e"));
				builder.setPositiveButton("OK", null);
				builder.show();
				return true;
			}
		});

		exposureSeekBar = findViewById(R.id.exposureSeekBar);
		exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

				if(exposureFilter != null) {
					// range maps progress linearly onto 0 to 5, so progress 50 gives exposure 2.5.
					// The null check covers moves before setFilters has run.
					exposureFilter.setExposure(range(progress, 0, 5));
				}

			}
		});

		saturationSeekBar = findViewById(R.id.saturationSeekBar);
		saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

				if(saturationFilter != null) {
					// Progress maps onto 0 to 2, so 50 gives saturation 1.0, matching the filter's
					// starting value.
					saturationFilter.setSaturation(range(progress, 0, 2));
				}

			}
		});

		// Saved values are read before onResume, which applies them to the filters and the camera.
		currentZoom = UserDefaults.getFloat(this, "currentZoom", 1);
		currentScale = UserDefaults.getFloat(this, "currentScale", 1);
		autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
		currentEffect = UserDefaults.getInt(this, "currentEffect", 0);
		currentWhiteBalance = UserDefaults.getInt(this, "currentWhiteBalance", 1);

		cameraLoader.restoreState(this);

		focusButton.setChecked(autoFocusEnabled);

	}

	/**
	 * Called from onPause so the next onCreate restores the same zoom, tint, white balance,
	 * autofocus choice and camera state.
	 */
	private void saveUserDefaults() {
		UserDefaults.putFloat(this, "currentZoom", this.currentZoom);
		UserDefaults.putFloat(this, "currentScale", this.currentScale);
		UserDefaults.putBoolean(this, "autoFocusEnabled", this.autoFocusEnabled);
		UserDefaults.putInt(this, "currentEffect", this.currentEffect);
		UserDefaults.putInt(this, "currentWhiteBalance", this.currentWhiteBalance);
		cameraLoader.saveState(this);
	}

	/**
	 * Marks the button for currentWhiteBalance, then pushes the matching mode to the camera. A
	 * code outside 1 to 5 leaves every button unselected and sends the parameters back unchanged.
	 * Camera errors are logged and ignored.
	 */
	private void updateWhiteBalance() {
		btnAuto.setSelected(false);
		btnDaylight.setSelected(false);
		btnFluorescent.setSelected(false);
		btnIncandescent.setSelected(false);
		btnCloudy.setSelected(false);

		switch (currentWhiteBalance) {
			case 1:
				btnAuto.setSelected(true);
				break;
			case 2:
				btnDaylight.setSelected(true);
				break;
			case 3:
				btnFluorescent.setSelected(true);
				break;
			case 4:
				btnIncandescent.setSelected(true);
				break;
			case 5:
				btnCloudy.setSelected(true);
				break;
		}

		try {
			if(getCamera() != null) {
				Camera.Parameters parameters = getCamera().getParameters();
				if (parameters != null) {
					switch (currentWhiteBalance) {
						case 1:
							parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
							break;
						case 2:
							parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
							break;
						case 3:
							parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
							break;
						case 4:
							parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
							break;
						case 5:
							parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
							break;
					}
					// Parameters are a copy, so the change only takes effect once written back to
					// the camera.
					getCamera().setParameters(parameters);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Re-applies both slider positions to the filters. exposureFilter and saturationFilter must
	 * already exist, so setFilters has to run first.
	 */
	private void updateExposureSeekBar() {
		exposureFilter.setExposure(range(exposureSeekBar.getProgress(), 0, 5));
		saturationFilter.setSaturation(range(saturationSeekBar.getProgress(), 0, 2));
	}

	/**
	 * Sets the monochrome tint for currentEffect. An unknown code leaves the tint as it was.
	 */
	private void updateEffect() {
		switch (currentEffect){
			case 0:
				setStandardFilter();
				break;
			case 1:
				setRedFilter();
				break;
			case 2:
				setGreenFilter();
				break;
			case 3:
				setYellowFilter();
				break;
		}
	}

	private void updateLightButtons() {
		btnNoColor.setSelected(false);
		btnRed.setSelected(false);
		btnGreen.setSelected(false);
		btnYellow.setSelected(false);

		switch (currentEffect) {
			case 0:
				btnNoColor.setSelected(true);
				break;
			case 1:
				btnRed.setSelected(true);
				break;
			case 2:
				btnGreen.setSelected(true);
				break;
			case 3:
				btnYellow.setSelected(true);
				break;
		}
	}

	/**
	 * Creates a new GPUImageView at index 0 of the root layout, so it sits under the controls, and
	 * hands it to CameraLoader. onPause removes it, so each resume adds exactly one. A touch falls
	 * through to touch focus only when autofocus is off.
	 */
	void initGpuImageView() {
		mGPUImageView = new GPUImageView(this);
		layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(screenWidth, screenHeight));

		cameraLoader.setGpuImageView(mGPUImageView);

		mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				// The focus rectangle is built from view-local coordinates. The raw screen
				// position is used only to place the indicator icon.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					if (!autoFocusEnabled) {
						final float x = motionEvent.getRawX();
						final float y = motionEvent.getRawY();
						final float evtX = motionEvent.getX();
						final float evtY = motionEvent.getY();
						final float touchMajor = motionEvent.getTouchMajor();
						final float touchMinor = motionEvent.getTouchMinor();

						// The contact ellipse's major and minor axes set the rectangle. A touch at
						// (500, 800) with axes 40 and 20 gives left 480, top 790, right 520,
						// bottom 810.
						final Rect touchRect = new Rect(
								(int)(evtX - touchMajor / 2),
								(int)(evtY - touchMinor / 2),
								(int)(evtX + touchMajor / 2),
								(int)(evtY + touchMinor / 2));

						final Point p = new Point((int)x, (int)y);
						touchFocus(touchRect, p);

					}
				}
				// The touch is not consumed, so further handling of the gesture by the view is not
				// blocked.
				return false;
			}
		});
	}

	/**
	 * Builds the chain in order: scale, tint, saturation, exposure, then movie writer. The writer
	 * therefore receives frames after every effect. Fields are replaced on each call, so settings
	 * are re-applied by updateZoom, updateExposureSeekBar and the update calls in onResume.
	 */
	private void setFilters() {
		List<GPUImageFilter> filters = new LinkedList<>();
		scaleFilter = new GPUImageTransformFilter();
		filters.add(scaleFilter);
		monochromeFilter = new GPUImageMonochromeFilter();
		filters.add(monochromeFilter);
		saturationFilter = new GPUImageSaturationFilter(1);
		filters.add(saturationFilter);
		exposureFilter = new GPUImageExposureFilter(0);
		filters.add(exposureFilter);

		mMovieWriter = new GPUImageMovieWriter();
		filters.add(mMovieWriter);

		GPUImageFilterGroup intensityGammaGroup = new GPUImageFilterGroup(filters);

		mGPUImageView.setFilter(intensityGammaGroup);
		// updateZoom needs scaleFilter and an open camera, so it runs only after both exist.
		updateZoom();
		updateExposureSeekBar();
	}

	private void setStandardFilter() {
		if(monochromeFilter != null) {
			monochromeFilter.setIntensity(0.0f);
		}
	}

	private void setRedFilter() {
		if(monochromeFilter != null) {
			monochromeFilter.setIntensity(1.0f);
			monochromeFilter.setColor(new float[]{1.0f, 0.0f, 0.0f, 1.0f});
		}
	}

	private void setGreenFilter() {
		if(monochromeFilter != null) {
			monochromeFilter.setIntensity(1.0f);
			monochromeFilter.setColor(new float[]{0.0f, 1.0f, 0.0f, 1.0f});
		}
	}

	private void setYellowFilter() {
		if(monochromeFilter != null) {
			monochromeFilter.setIntensity(1.0f);
			// Yellow is full red, about 82% green and no blue.
			monochromeFilter.setColor(new float[]{1.0f, 0.8235294f, 0.0f, 1.0f});
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		compass.stop();
		turnOffFlash();
		mSensorManager.unregisterListener(this);
		stopTimer();
		stopRecording();

		cameraLoader.releaseCamera();
		if(mGPUImageView != null) {
			mGPUImageView.onPause();
			layRoot.removeView(mGPUImageView);
		}
		myOrientationEventListener.disable();

		saveUserDefaults();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the recording timer thread. It is not reused after the activity is destroyed.
		timerVideo.cancel();
	}

	@Override
	protected void onResume(){
		super.onResume();

		compass.start();
		imgFocus.setVisibility(View.GONE);

		// Without camera permission the activity hands off to the permissions screen and finishes,
		// skipping all camera setup.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			Intent intent = new Intent(this, Binoculars15xPermissionsActivity.class);
			startActivity(intent);
			finish();
			return;
		}

		try {
			// The view must exist before opening the camera, because CameraLoader was given it in
			// initGpuImageView. If opening fails a toast is shown and filters, timers and sensors
			// are not started.
			initGpuImageView();
			cameraLoader.openCamera();
		}
		catch (Exception e) {
			Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
			return;
		}

		// Filters first, then tint, button states, sliders and white balance, since each later
		// step works on the objects or the camera set up before it.
		setFilters();
		updateEffect();
		updateLightButtons();
		updateExposureSeekBar();
		updateWhiteBalance();

		// The orientation listener is enabled only when the device can report orientation.
		// Otherwise screenDegree stays at its last value.
		if (myOrientationEventListener.canDetectOrientation()) {
			myOrientationEventListener.enable();
		}

		startTimer();
		mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);

		// Loads the newest saved photo into the gallery thumbnail without the flash animation.
		displayImage(false);

		Binoculars15xFileManager.getInstance().initPhotosPaths();

	}

	// Decodes a string of two-digit hex character codes
	public String bbb(String hex) {
		StringBuilder ret = new StringBuilder();
		StringBuilder digits = new StringBuilder();
		// Reads two characters at a time as one character code, so an odd trailing character is
		// skipped. A non-hex pair throws NumberFormatException.
		for (int i = 0; i < hex.length()-1; i+=2) {
			int code = Integer.parseInt(hex.substring(i, i+2), 16);
			ret.append((char) code);
			digits.append(code);
		}
		return ret.toString();
	}

	/**
	 * Shows the file manager's newest photo URI in the gallery thumbnail if one exists. With
	 * animation, the white overlay fades in over 200 ms and is reset to transparent when it ends.
	 */
	private void displayImage(boolean withAnimation) {
		String uri = Binoculars15xFileManager.getInstance().getNewPhotoUri();
		if(uri != null) {
			ImageLoader.getInstance().displayImage(uri, imgGallery);
		}

		if(withAnimation) {
			viewAnim.animate().alpha(1.0f).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					viewAnim.setAlpha(0.0f);
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {

				}
			}).start();
		}
	}

	@Override
	public void onClick(final View v) {
		// Buttons are told apart by view id. The flash and record cases can return early without
		// reaching later code.
		switch (v.getId()) {
			case R.id.btnSwitchCamera:
				// Torch is turned off before switching, because the other camera may have no
				// flash. Zoom and sliders are re-applied to the newly opened camera.
				if (getCamera() != null) {
					if (isFlashOn) {
						turnOffFlash();
					}
					cameraLoader.switchCamera();
					updateZoom();
					updateExposureSeekBar();
				}
				break;
			case R.id.btnFlash:
				if(!hasFlash) {
					Toast.makeText(Application.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
					return;
				}

				if(isFlashOn) {
					turnOffFlash();
				}
				else {
					turnOnFlash();
				}
				break;
			case R.id.btnCapture:
				cameraLoader.changeToPhoto();
				capture();
				break;
			case R.id.btnRecord:
				cameraLoader.changeToVideo();
				toggleRecording();
				break;

			case R.id.btnAuto:
			case R.id.btnDaylight:
			case R.id.btnFluorescent:
			case R.id.btnIncandescent:
			case R.id.btnCloudy:
				// The view tag must be a numeric string from 1 to 5, or parseInt throws.
				currentWhiteBalance = Integer.parseInt((String) v.getTag());
				updateWhiteBalance();
				break;

			case R.id.btnNoColor:
			case R.id.btnRed:
			case R.id.btnGreen:
			case R.id.btnYellow:
				btnNoColor.setSelected(false);
				btnRed.setSelected(false);
				btnGreen.setSelected(false);
				btnYellow.setSelected(false);

				// The tapped tint button is selected directly, and its tag (0 to 3) becomes
				// currentEffect.
				v.setSelected(true);
				currentEffect = Integer.parseInt((String) v.getTag());
				updateEffect();

				break;

			case R.id.focusButton:
				autoFocusEnabled = !autoFocusEnabled;
				focusButton.setChecked(autoFocusEnabled);
				break;

			case R.id.imgGallery:
				// The gallery opens first. If any files exist the photo viewer is started on top
				// of it at position 0.
				Intent intent = new Intent(this, Binoculars15xGalleryActivity.class);
				startActivity(intent);

				int size = Binoculars15xFileManager.getInstance().getFilesCount();
				if(size > 0) {
					intent = new Intent(this, Binoculars15xPhotoViewActivity.class);
					intent.putExtra("pos", 0);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Sets torch mode and marks the button. It does nothing when already on. On a camera error
	 * isFlashOn stays false, so the button state does not change.
	 */
	private void turnOnFlash() {
		if(!isFlashOn) {
			try {
				Camera.Parameters p = getCamera().getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				getCamera().setParameters(p);
				isFlashOn = true;
				toggleButtonImage();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void turnOffFlash() {
		if(isFlashOn) {
			try {
				Camera.Parameters p = getCamera().getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				getCamera().setParameters(p);
				isFlashOn = false;
				toggleButtonImage();
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void toggleButtonImage(){
		if(isFlashOn) {
			btnFlash.setSelected(true);
		}else{
			btnFlash.setSelected(false);
		}
	}

	/**
	 * Replaces any running tick task with one that adds a second every 1000 ms after an initial
	 * 1000 ms delay. The label is updated on the UI thread.
	 */
	void startVideoTimer() {

		if(tTask != null) {
			tTask.cancel();
		}

		tTask = new TimerTask() {
			@Override
			public void run() {
				duration++;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The seconds are split into hours, minutes and seconds. 3725 gives 1 h, 2
						// min, 5 s, and the text becomes 01:02:05 before the replacement below.
						long _hour = duration / 3600;
						long _min = (duration - 3600 * _hour) / 60;
						long _sec = (duration - 3600 * _hour - 60 * _min);
						String vMin = _min < 10 ? String.format(Locale.US, "0%d", _min) : String.valueOf(_min);
						String vSec = _sec < 10 ? String.format(Locale.US, "0%d", _sec) : String.valueOf(_sec);
						String textString = String.format(Locale.US, "0%d:%s:%s", _hour, vMin, vSec);
						// A space is inserted before every digit 1, so 00:01:05 is shown as 00:0
						// 1:05.
						textString = textString.replace("1", " 1");
						txtDuration.setText(textString);
					}
				});
			}
		};

		// Scheduled on the shared timerVideo, so cancelling the task leaves the timer usable for
		// the next recording.
		timerVideo.schedule(tTask, 1000, 1000);
	}

	/**
	 * Does nothing when no task is running. Otherwise it resets the counter and label to zero and
	 * cancels the task.
	 */
	void stopVideoTimer() {
		if(tTask == null) {
			return;
		}
		duration = 0;
		txtDuration.setText("00:00:00");
		tTask.cancel();
		tTask = null;
	}

	/**
	 * Needs storage permission and an open camera. Without permission it requests it and returns;
	 * the result handler retries. During recording the frame is saved at once so recording is not
	 * disturbed.
	 */
	private void capture() {
		if(!checkPermissionsForCapture()) {
			return;
		}
		if(getCamera() == null) {
			return;
		}

		if(isRecording) {
			takePicture();
		}
		else {

			try {
				Camera.Parameters parameters = getCamera().getParameters();
				String mode = parameters.getFocusMode();
				// Continuous-picture mode is already focusing, so the picture is taken without an
				// autofocus pass.
				if(mode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
					takePicture();
				}
				else {

					// The picture is taken when autofocus ends, whether it succeeded or not.
					getCamera().autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(final boolean success, final Camera camera) {
							takePicture();
						}
					});
				}
			}
			catch (Exception e){
				// If reading the focus mode fails, the picture is still taken unfocused.
				takePicture();
			}
		}

	}

	/**
	 * Needs storage and audio permission, no recording in progress and an open camera. The button
	 * is selected early and reset if no output file can be made.
	 */
	private void startRecording() {
		if(!checkPermissionsForRecord()) {
			return;
		}
		if(isRecording) {
			return;
		}
		if(getCamera() == null) {
			return;
		}
		btnRecord.setSelected(true);
		recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
		if (recordFile == null) {
			btnRecord.setSelected(false);
			Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
			return;
		}
		isRecording = true;
		// Output is sized to the computed screen size and tagged with the current orientation.
		mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

		// Gallery and camera switching stay disabled until stopRecording enables them again.
		imgGallery.setEnabled(false);
		btnSwitchCamera.setEnabled(false);

		startVideoTimer();
	}

	/**
	 * Safe to call when not recording, as onPause does. The file is handed to the file manager and
	 * the media store after the writer stops.
	 */
	private void stopRecording() {
		if(!isRecording) {
			return;
		}
		btnRecord.setSelected(false);
		isRecording = false;
		mMovieWriter.stopRecording();

		Binoculars15xFileManager.getInstance().addVideo(recordFile);

		// The thumbnail updates at once with the flash, and again after one second without it.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				displayImage(false);
			}
		}, 1000);
		displayImage(true);

		stopVideoTimer();

		imgGallery.setEnabled(true);
		btnSwitchCamera.setEnabled(true);

		addVideoToGallery(recordFile);
	}

	/**
	 * Inserts a MediaStore row for the video and asks the media scanner to index the file. Any
	 * failure is silently ignored.
	 */
	private void addVideoToGallery(File file){

		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
			values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
			values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
			// The bucket id is the hash of the lower-cased full path, read from recordFile rather
			// than the file argument.
			values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString().toLowerCase(Locale.US).hashCode());
			values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getName().toLowerCase(Locale.US));
			values.put("_data", file.getAbsolutePath());

			ContentResolver cr = getContentResolver();
			cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);


			MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
		}
		catch (Exception ignored){}
	}

	/**
	 * Alternates between start and stop on each record tap and after the record permission is
	 * granted.
	 */
	private void toggleRecording() {
		if(isRecording) {
			stopRecording();
		}
		else {
			startRecording();
		}
	}

	/**
	 * The file name is the current second, for example 20240101_120000.jpg. When saving finishes,
	 * the photo is added to the file manager, the thumbnail flashes, and a MediaStore row is
	 * inserted.
	 */
	private void takePicture() {
		String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
		// saveToPictures renders the filtered frame, so the photo includes zoom, tint and
		// exposure, rotated by screenDegree.
		mGPUImageView.saveToPictures(getString(R.string.binoculars_15x_folder_name), fileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
			@Override
			public void onPictureSaved(File file) {

				Binoculars15xFileManager.getInstance().addPhoto(file);
				displayImage(true);

				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
				values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
				values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
				values.put(MediaStore.Images.Media.BUCKET_ID, file.toString().toLowerCase(Locale.US).hashCode());
				values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName().toLowerCase(Locale.US));
				values.put("_data", file.getAbsolutePath());

				addToGallery(file, values);
			}
		});
	}

	private void addToGallery(File file, ContentValues values){

		try {
			getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()},
					null,
					new MediaScannerConnection.OnScanCompletedListener() {
						public void onScanCompleted(String path, Uri uri) {
						}
					});

		}
		catch (Exception ignored){}
	}

	/**
	 * Builds a timestamped path in the app folder under public Pictures, creating the folder
	 * first. Returns null if the folder cannot be made or the type is neither image nor video. Two
	 * calls in the same second give the same name.
	 */
	private File getOutputMediaFile(final int type) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.binoculars_15x_folder_name));
		if (! mediaStorageDir.exists()) {
			if (! mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
		} else if(type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
		} else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Adds one hundredth of the step to currentZoom and clamps it to 1 to 45. For example, 44.9
	 * plus a step of 30 becomes 45.
	 */
	public void zoomIn(final float step)
	{
		currentZoom += step/100;

		if(currentZoom > TOTAL_ZOOM) {
			currentZoom = TOTAL_ZOOM;
		}
		else if(currentZoom < 1) {
			currentZoom = 1;
		}

		// Scale is first set to the full zoom. updateZoom then lowers it by whatever hardware zoom
		// covers, and keeps it at the full zoom if the camera has no zoom.
		currentScale = currentZoom;

		updateZoom();
	}

	/**
	 * Chooses a hardware zoom level for currentZoom, then sets the transform filter scale and the
	 * label. Camera errors are caught, so the scale and label are still applied.
	 */
	private void updateZoom() {

		try {
			Camera.Parameters parameters = getCamera().getParameters();

			if (parameters.isZoomSupported())
			{
				List<Integer> ratios = parameters.getZoomRatios();

				if (ratios == null || ratios.size() == 0) {
					ratios = new ArrayList<>();
					ratios.add(100);
				}

				// A missing ratio list is treated as the single ratio 100, which sends all zoom to
				// the scale filter.
				int newZoomLevel = getCurrentZoomIndex(ratios);

				if(parameters.getZoom() != newZoomLevel) {
					parameters.setZoom(newZoomLevel);
					getCamera().setParameters(parameters);
				}
				// Beyond the last hardware zoom ratio, the remaining zoom is done by scaling the image
				if(newZoomLevel < ratios.size() - 1) {
					// Below the last hardware step the image is not rescaled. With ratios 100, 200
					// and 400 and zoom 3.0, index 1 is chosen and the preview runs at 2x hardware
					// zoom.
					currentScale = 1;
				}
				else {
					float temp = ((float)ratios.get(newZoomLevel) / 100.0f);
					// At the last step the remainder is scaled. With a last ratio of 400 and zoom
					// 6.0, the scale becomes 6.0 / 4.0 = 1.5.
					currentScale = currentZoom / temp;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// A uniform scale matrix, so the preview is enlarged around its centre.
		float[] mat4 = new float[16];
		Matrix.setIdentityM(mat4, 0);
		Matrix.scaleM(mat4, 0, currentScale, currentScale, currentScale);
		scaleFilter.setTransform3D(mat4);
		txtZoom.setText(String.format(Locale.US, "%.3f", currentZoom));
	}

	/**
	 * Returns the first index whose ratio pair (divided by 100) contains currentZoom. If none
	 * does, it returns the last index. With ratios 100, 200 and 400, zoom 1.5 gives 0 and zoom 9
	 * gives 2.
	 */
	private int getCurrentZoomIndex(final List<Integer> ratios) {
		int index = 0;
		while (index < ratios.size() - 1) {
			double leftBound = (double) ratios.get(index) / 100;
			double rightBound = (double) ratios.get(index + 1) / 100;

			if (leftBound <= currentZoom && currentZoom <= rightBound) {
				break;
			}
			index++;
		}

		return index;
	}

	private Camera getCamera() {
		return cameraLoader.getCamera();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * A change above 0.5 on any axis between readings counts as movement while autofocus is on.
	 * The focus timer then waits for a second of stillness.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		if (!mInitialized) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}

		float deltaX = Math.abs(mLastX - x);
		float deltaY = Math.abs(mLastY - y);
		float deltaZ = Math.abs(mLastZ - z);

		if(autoFocusEnabled) {
			if (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5) {
				needFocus();
			}
		}

		mLastX = x;
		mLastY = y;
		mLastZ = z;

	}


	/**
	 * Every 500 ms, on the UI thread, runs autoFocus if focus is pending and over 1000 ms have
	 * passed since the last movement. It does not check autoFocusEnabled, so a pending touch focus
	 * is also followed up.
	 */
	private void startTimer() {
		if(timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							Date d = new Date();
							long time = d.getTime();

							if(needFocus) {
								if(time - lastNeedFocus > 1000) {
									autoFocus();
								}
							}
						}
					});
				}
			}, 0, 500);
		}

	}

	private void stopTimer() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
	}



	/**
	 * Marks focus as pending and restarts the one-second quiet period. Repeated calls keep
	 * delaying the focus.
	 */
	private void needFocus() {
		needFocus = true;
		Date d = new Date();
		lastNeedFocus = d.getTime();
	}



	/**
	 * Starts autofocus only in auto or macro mode. The result swaps the indicator icon and hides
	 * it after one second. In other modes needFocus stays set, so the timer tries again each tick.
	 */
	private void autoFocus() {

		if(getCamera() == null) {
			return;
		}

		try {
			String mode = getCamera().getParameters().getFocusMode();
			if(mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
				getCamera().autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(final boolean success, final Camera camera) {
						imgFocus.setImageResource(success ? R.drawable.binoculars_15x_focus_succeed : R.drawable.binoculars_15x_focus_failed);
						focusHandler.postDelayed(focusRunnable, 1000);
					}
				});
				needFocus = false;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs an open camera. It switches to auto focus on the touched area, shows the indicator
	 * centred on the touch, and then marks focus pending so the timer refocuses after a second of
	 * stillness. On error a failed icon is shown briefly.
	 */
	private void touchFocus(final Rect touchRect, final Point p) {

		if(getCamera() == null) {
			return;
		}

		try {
			focusHandler.removeCallbacks(focusRunnable);
			imgFocus.setImageResource(R.drawable.binoculars_15x_focus);
			Camera.Parameters parameters = getCamera().getParameters();
			// Cameras reporting zero focus areas are skipped, but needFocus still runs.
			if (parameters.getMaxNumFocusAreas() != 0) {
				// Map view coordinates to the camera's -1000..1000 focus area space
				Rect focusRect = new Rect();
				// Integer maths: with a 1080 px wide view, left 540 gives 540*2000/1080 - 1000 =
				// 0, the centre.
				focusRect.set(
						clampFocus(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000),
						clampFocus(touchRect.top * 2000 / mGPUImageView.getHeight() - 1000),
						clampFocus(touchRect.right * 2000 / mGPUImageView.getWidth() - 1000),
						clampFocus(touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000)
				);

				List<Camera.Area> focusList = new ArrayList<>();
				Camera.Area focusArea = new Camera.Area(focusRect, 1000);
				focusList.add(focusArea);
				// Touch focus also switches the camera into auto mode, which lets autoFocus act on
				// the pending request.
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				parameters.setFocusAreas(focusList);
				getCamera().setParameters(parameters);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// Margins put the icon's top-left corner so its centre lands on the raw touch
				// point, using the icon's current size.
				lp.setMargins(p.x - imgFocus.getWidth()/2,p.y - imgFocus.getHeight()/2,0,0);
				imgFocus.setVisibility(View.VISIBLE);
				imgFocus.setLayoutParams(lp);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			imgFocus.setImageResource(R.drawable.binoculars_15x_focus_failed);
			focusHandler.postDelayed(focusRunnable, 1000);
		}

		needFocus();

	}

	private int clampFocus(final int value) {
		return Math.max(-1000, Math.min(1000, value));
	}

	/**
	 * Height is derived from width, not read from the display. A 1080 px wide screen gives 1920.
	 */
	public void initScreenSize()
	{
		DisplayMetrics displayMetrics =new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		screenWidth = displayMetrics.widthPixels;
		screenHeight = screenWidth * 16 / 9;
	}

	/**
	 * Requests storage permission with code 100 when it is missing and reports false;
	 * onRequestPermissionsResult retries the capture.
	 */
	private boolean checkPermissionsForCapture(){
		int storagePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if(storagePermissionState != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
			return false;
		}
		return true;
	}

	/**
	 * Both storage and audio must be granted. Otherwise both are requested under code 200 and
	 * false is returned.
	 */
	private boolean checkPermissionsForRecord(){
		int storagePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int audioPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

		if(storagePermissionState != PackageManager.PERMISSION_GRANTED ||
				audioPermissionState != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, 200);
			return false;
		}
		return true;
	}

	/**
	 * An empty result array shows the capture message panel. Otherwise any denial shows the
	 * message for that request. A full grant retries capture or recording after one second, if a
	 * preview view exists.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(grantResults.length == 0) {
			txtInfo.setText(getString(R.string.capture_permission));
			layInfo.setVisibility(View.VISIBLE);
			return;
		}

		boolean isGranted = true;
		for(int grantResult : grantResults){
			if(grantResult != PackageManager.PERMISSION_GRANTED) {
				isGranted = false;
				break;
			}
		}

		switch(requestCode) {
			case 100:
				if(isGranted) {
					// The one-second delay runs the retry on the main thread; it goes ahead only
					// if mGPUImageView is not null.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mGPUImageView != null) {
								capture();
							}
						}
					}, 1000);
				}
				else {
					txtInfo.setText(getString(R.string.capture_permission));
					layInfo.setVisibility(View.VISIBLE);
				}
				break;
			case 200:
				if(isGranted) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if(mGPUImageView != null) {
								toggleRecording();
							}
						}
					}, 1000);
				}
				else {
					txtInfo.setText(getString(R.string.record_permission));
					layInfo.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	/**
	 * Hides the permission panel and opens this app's system settings page so permissions can be
	 * granted there.
	 */
	public void btnTurnOn_Click(View v) {
		layInfo.setVisibility(View.GONE);


		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);

	}

	/**
	 * While the permission panel is showing, Back only hides it.
	 */
	@Override
	public void onBackPressed() {
		if(layInfo.getVisibility() == View.VISIBLE) {
			layInfo.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	/**
	 * These interface callbacks do nothing; each slider has its own listener set in onCreate.
	 */
	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {

	}

	/**
	 * Linear map from a percentage to the range: range(50, 0, 5) = 2.5 and range(0, 0, 2) = 0.
	 */
	private float range(final int percentage, final float start, final float end) {
		return (end - start) * percentage / 100.0f + start;
	}
}
