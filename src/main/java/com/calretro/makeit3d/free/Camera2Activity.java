/*
 * Runs a Camera2 capture screen that takes up to two still shots in turn, left and then right, and
 * hands their URIs back to the calling activity when Back is pressed. onResume starts a background
 * HandlerThread and calls openCamera. openCamera picks a camera and a JPEG ImageReader in
 * setUpCameraOutputs, checks permissions, and then opens the device asynchronously through
 * callback objects that receive this activity; onPause closes everything again. A shutter press or
 * volume key starts a precapture trigger that leads to takePicture, and each captured image waits
 * in pendingImages under its request number until saveImage hands it to an ImageSaver on a thread
 * pool. The stateLock monitor guards the camera objects and handler shared with callback threads,
 * and the cameraOpenCloseLock semaphore keeps an open from overlapping a close.
 */
package com.calretro.makeit3d.free;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import base.UiHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import camera.ConfirmationDialogFragment;
import camera.DeviceOrientationListener;
import camera.TextureListener;
import camera.CameraStateCallback;
import camera.ImageAvailableListener;
import camera.CaptureCallback;
import camera.SessionStateCallback;
import camera.ErrorDialogFragment;
import camera.ImageSaver;
import camera.PendingImage;
import camera.ImageReaderHolder;
import camera.AspectRatioRange;
import camera.SensorListener;
import camera.MediaObserver;

import util.SizeComparator;

public class Camera2Activity extends Activity {
    /**
     * Shutter presses since onCreate reset it to 0. onBackPressed maps 1 to a result that uses one
     * image for both sides, 2 to separate left and right images, and any other value to a
     * cancelled result. Being static, it is shared by every instance of the activity.
     */
    public static int shotIndex;
    public static boolean isCapturing;

    /**
     * Maps a Surface.ROTATION_* constant to its angle in degrees. takePicture uses it to turn
     * displayRotation into degrees for the JPEG orientation.
     */
    public static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    public AutoFitTextureView textureView;
    public ImageView shutterButton;
    public ImageView toggleSuperButton;
    public ImageView switchCamButton;
    public TextView directionLandscapeLeftText;
    public TextView directionLandscapeRightText;
    public TextView directionPortraitText;
    public ImageView superImageView;
    public DeviceOrientationListener orientationListener;
    public SensorManager sensorManager;

    public HandlerThread backgroundThread;
    public Handler backgroundHandler;
    public ProgressBar progressBar;
    /**
     * Lens direction used by the next openCamera. onCreate overwrites it with the saved value, and
     * onPause stores it back under camFacing.
     */
    public int cameraFacing = CameraCharacteristics.LENS_FACING_FRONT;
    /**
     * Read by onBackPressed to build the result intent for the calling activity.
     */
    public Uri leftImageUri = null, rightImageUri = null;
    public boolean superImageOn = true;
    /**
     * screenHeight is derived from screenWidth at a 4:3 ratio in onCreate, and captureRotation
     * takes a copy of displayRotation at each shutter press.
     */
    public int displayRotation, screenWidth, screenHeight, captureRotation;
    public final TextureListener textureListener = new TextureListener(this);
    /**
     * Source of still-capture request tags. takePicture tags each request with the next value,
     * starting at 0, and the same number is the key in pendingImages.
     */
    public final AtomicInteger requestCounter = new AtomicInteger();
    /**
     * Single permit that spans a device open. openCamera takes it before CameraManager.openCamera,
     * and closeCamera must acquire it too, so a close waits while an open still holds it.
     */
    public final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Monitor shared with callback threads; it guards backgroundHandler, the camera and session
     * objects, the image reader holder, cameraId and the capture counters.
     */
    public final Object stateLock = new Object();
    private ContentObserver mediaObserver;
    public CameraDevice cameraDevice;
    /**
     * The {@link android.util.Size} of camera preview.
     */
    public Size previewSize;
    /**
     * Wraps the JPEG ImageReader whose surface is both a session output and the target of every
     * still request. It is created in setUpCameraOutputs and closed and cleared in closeCamera.
     */
    public ImageReaderHolder imageReaderHolder;
    public CameraCharacteristics cameraCharacteristics;
    public String cameraId;
    public boolean noAutoFocus = false;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder previewRequestBuilder;
    /**
     * Counts shutter presses seen by runPrecaptureSequence; closeCamera resets it to 0.
     */
    public int captureCount = 0;
    public long captureStartTime;
    /**
     * Captures waiting to be saved, keyed by request tag. An entry is added in takePicture before
     * the request is sent, and saveImage removes it once all its parts are present.
     */
    public final TreeMap<Integer, PendingImage> pendingImages = new TreeMap<Integer, PendingImage>();
    /**
     * The current state of the camera for taking pictures.
     */
    public int captureState = 0;
    public final CameraStateCallback cameraStateCallback = new CameraStateCallback(this);
    public final ImageAvailableListener imageAvailableListener = new ImageAvailableListener(this);
    /**
     * The two callbacks differ only by mode. focusCallback receives the precapture and AF-cancel
     * requests built from previewRequestBuilder, and pictureCallback receives the still request
     * from takePicture.
     */
    public final CaptureCallback focusCallback = new CaptureCallback(this, CaptureCallback.FOCUS);
    public final CaptureCallback pictureCallback = new CaptureCallback(this, CaptureCallback.PICTURE);
    public final UiHandler mainHandler = new UiHandler(this, Looper.getMainLooper(), 3);
    public final SensorListener sensorListener = new SensorListener(this);
    /**
     * Chosen by SDK level in onCreate. openCamera checks every entry and requests the whole array
     * at once.
     */
    public static String[] requiredPermissions;

    static {
        // Filled once when the class loads, before any instance uses the map.
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 90);
        ORIENTATIONS.append(Surface.ROTATION_180, 180);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
    }

    /**
     * Starts saving only when the pending image has all four parts: image, uri, capture result and
     * characteristics. Otherwise it returns and leaves the entry in the map for a later call. The
     * completeness check runs under the PendingImage monitor, while the map removal and executor
     * submission run outside it. A null pendingImage is ignored.
     */
    public static void saveImage(int requestNo, PendingImage pendingImage, TreeMap<Integer, PendingImage> pendingImages) {
        if (pendingImage == null) {
            return;
        }
        ImageSaver imageSaver;
        synchronized (pendingImage) {
            if (pendingImage.image == null ||  pendingImage.uri == null ||
                    pendingImage.captureResult == null || pendingImage.characteristics == null) {
                imageSaver = null;
            } else {
                imageSaver = new ImageSaver(pendingImage.image, pendingImage.uri, pendingImage.activity,
                        pendingImage.rotation);
            }
        }
        if (imageSaver != null) {
            // When the image is ready, removes it by its request number and runs the ImageSaver on
            // AsyncTask.THREAD_POOL_EXECUTOR, so saving happens off the calling thread.
            pendingImages.remove(requestNo);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(imageSaver);
            Log.d("Camera2Activity", "saving completed!!!!");
        }
    }

    /**
     * Returns the captured image uris (if any) and closes the camera
     */
    @Override
    public final void onBackPressed() {
        // An intent is always attached, even for a cancelled result with no extras.
        Intent intent = new Intent();
        switch (shotIndex) {
            case 1:
                intent.putExtra("ltImageUri", leftImageUri);
                intent.putExtra("rtImageUri", leftImageUri);
                setResult(RESULT_OK, intent);
                break;
            case 2:
                intent.putExtra("ltImageUri", leftImageUri);
                intent.putExtra("rtImageUri", rightImageUri);
                setResult(RESULT_OK, intent);
                break;
            default:
                setResult(RESULT_CANCELED, intent);
        }
        Log.d("Camera2Activity", "exitCamera");
        // Closes the camera before super.onBackPressed, which finishes the activity, so the device
        // is released first.
        closeCamera();
        super.onBackPressed();
    }

    /**
     * OnClick event handler
     * Catches onClick events from 3 buttons
     * cam_shutter, toggle_superImage, switch_camera
     *
     * @param view view created from xml layer
     */
    public void onClickBtn(View view) {
        int id = view.getId();
        if (id == R.id.iv_cam_toggleSuper) {
            superImageOn = !superImageOn;  //toggle the overlay
            updateSuperImageVisibility();
        } else if (id == R.id.iv_cam_shutter) {
            // Incremented before the capture starts, so the first press makes shotIndex 1 (left
            // side) and the second makes it 2 (right side). If captureState is not 2,
            // runPrecaptureSequence sends nothing, but the press is still counted and the buttons
            // are still disabled.
            ++shotIndex;
            runPrecaptureSequence();
            captureRotation = displayRotation;
            progressBar.setVisibility(View.VISIBLE);
            // The buttons stay disabled until updateDirectionLabels runs again. That call
            // re-enables the shutter and one of the other two buttons.
            shutterButton.setEnabled(false);
            toggleSuperButton.setEnabled(false);
            switchCamButton.setEnabled(false);
        } else if (id == R.id.iv_cam_switchCam) {
            // Flips between front and back. Any other facing, such as an external lens, falls back
            // to front. The camera is then closed and reopened with the new facing.
            cameraFacing = switch (cameraFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT -> CameraCharacteristics.LENS_FACING_BACK;
                case CameraCharacteristics.LENS_FACING_BACK -> CameraCharacteristics.LENS_FACING_FRONT;
                default -> CameraCharacteristics.LENS_FACING_FRONT;
            };
            closeCamera();
            openCamera();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        // Permission set by SDK level: up to 29 asks for camera plus read and write storage, 30 to
        // 32 asks for camera plus read storage, and 33 and above asks for camera only.
        if (Build.VERSION.SDK_INT <= 29) {
            requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (Build.VERSION.SDK_INT <= 32) {
            requiredPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            requiredPermissions = new String[]{Manifest.permission.CAMERA};
        }
        //Restore the UI state
        SharedPreferences pref = getSharedPreferences("SaveState", MODE_PRIVATE);
        // The field initialisers serve as defaults when nothing has been saved yet: front camera,
        // overlay on.
        cameraFacing = pref.getInt("camFacing", cameraFacing);
        superImageOn = pref.getBoolean("isSuperImageOn", superImageOn);

        textureView = findViewById(R.id.camSurface);
        directionPortraitText = findViewById(R.id.tv_cam_direction_portrait);
        directionLandscapeLeftText = findViewById(R.id.tv_cam_direction_landscape_left);
        directionLandscapeRightText = findViewById(R.id.tv_cam_direction_landscape_right);
        toggleSuperButton = findViewById(R.id.iv_cam_toggleSuper);
        switchCamButton = findViewById(R.id.iv_cam_switchCam);
        progressBar = findViewById(R.id.pb_cam_progressCircle);
        progressBar.setVisibility(View.GONE);

        superImageView = findViewById(R.id.iv_cam_superImageView);
        // Alpha 127 of 255 makes the overlay roughly half transparent over the live preview.
        superImageView.setImageAlpha(127);
        shutterButton = findViewById(R.id.iv_cam_shutter);
        // The static capture state is reset for every new creation, so a previous instance's
        // presses do not carry over.
        shotIndex = 0;
        isCapturing = false;

        // These calls need the views looked up above, so they must stay after the findViewById
        // calls.
        updateDirectionLabels();
        updateSuperImageVisibility();

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        // A 4:3 height derived from the width; for example, a width of 1080 gives (int)(1080 * 4 /
        // 3.0) = 1440.
        screenHeight = (int) (screenWidth * 4 / 3.0);

        //Set up OrientationEventListener
        orientationListener = new DeviceOrientationListener(this, this);

        //Set up SensorManager
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        //MediaStore media change observer (Content Observer)
        mediaObserver = new MediaObserver(this, new Handler());
        // Watches the external images collection and its descendants. The observer is unregistered
        // in onDestroy.
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    @Override
    public final void onDestroy() {
        getContentResolver().unregisterContentObserver(mediaObserver);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        // The camera is closed before the background thread stops, because its callbacks and
        // captures were posted to that thread's handler.
        closeCamera();
        //Background thread
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            synchronized (stateLock) {
                backgroundHandler = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.onPause();
        //Save GUI state
        SharedPreferences.Editor editor = getSharedPreferences("SaveState", MODE_PRIVATE).edit();
        editor.putInt("camFacing", cameraFacing);
        editor.putBoolean("isSuperImageOn", superImageOn);
        editor.apply();
        // Unregisters the accelerometer listener that onResume registered.
        sensorManager.unregisterListener(sensorListener);
    }

    /**
     * Callback for the camera permission request
     *
     * @param requestCode  request's code associated with which permission requesting call
     * @param permissions  requested permissions forwarded from request
     * @param grantResults permission granted/denied results
     */
    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                                 final int[] grantResults) {
        // Request code 1 matches requestPermissions in openCamera. A single
        // denial finishes the activity. An empty result array passes without action, and this
        // method never opens the camera itself.
        if (requestCode == 1) {
            for (String s : permissions) {
                Log.d("Camera2Activity", "permission:" + s);
            }
            // Each result is checked in order, and the first one that is not granted shows the
            // toast, finishes the activity and stops the loop.
            for (int grantResult : grantResults) {
                Log.d("Camera2Activity", "result: " + grantResult);
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    Log.d("Camera2Activity", "Showing camera permission error toast.");
                    Toast.makeText(this, R.string.request_permission_camera, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        //Background thread
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        synchronized (stateLock) {
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        openCamera();
        // Accelerometer updates arrive at SENSOR_DELAY_UI, and the listener is removed again in
        // onPause.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Closes the current {@link CameraDevice}.
     */
    public final void closeCamera() {
        try {
            // Blocks until the open/close permit is free, so closing waits for an open that still
            // holds it.
            cameraOpenCloseLock.acquire();
            synchronized (stateLock) {
                // The counters are reset, then the session, the device and the image reader are
                // closed in that order and set to null. A second call finds them null and skips
                // them.
                captureCount = 0;
                captureState = 0;
                if (captureSession != null) {
                    captureSession.close();
                    captureSession = null;
                }
                if (cameraDevice != null) {
                    cameraDevice.close();
                    cameraDevice = null;
                }
                if (imageReaderHolder != null) {
                    imageReaderHolder.close();
                    imageReaderHolder = null;
                }
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    /**
     * Sets up and opens the camera with the current facing once all permissions are granted.
     */
    public final void openCamera() {
        // If setUpCameraOutputs fails, it has already shown an error dialog and no device is
        // opened. The texture and orientation steps at the end of this method still run.
        if (setUpCameraOutputs(cameraFacing)) {
            boolean permissionsGranted = true;
            // The loop stops at the first permission that is not granted. The rationale check then
            // scans the whole list. If any entry needs a rationale, a ConfirmationDialogFragment
            // replaces an earlier dialog tag; otherwise all permissions are requested with code 1.
            // In both cases the camera is not opened in this call.
            for (String permission : requiredPermissions) {
                if (checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    // Explain first if any permission needs a rationale, otherwise request them directly
                    boolean showRationale = false;
                    for (String requiredPermission : requiredPermissions) {
                        if (!shouldShowRequestPermissionRationale(requiredPermission)) {
                            continue;
                        }
                        showRationale = true;
                        break;
                    }
                    if (showRationale) {
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        new ConfirmationDialogFragment().show(ft, "dialog");
                        break;
                    }
                    Log.d("Camera2Activity", "void requestCameraPermissions()");
                    requestPermissions(requiredPermissions, 1);
                    break;
                }
            }
            if (permissionsGranted) {
                CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                try {
                    // Waits at most 2.5 s for the permit and throws on timeout. The permit is not
                    // released in this method after a successful open.
                    if (!cameraOpenCloseLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)) {
                        throw new RuntimeException("Time out waiting to lock camera opening.");
                    }
                    // cameraId and the handler are copied under stateLock so the open uses the
                    // pair set by setUpCameraOutputs, even if another thread changes the fields
                    // afterwards.
                    String id;
                    Handler handler;
                    synchronized (stateLock) {
                        id = cameraId;
                        handler = backgroundHandler;
                    }
                    manager.openCamera(id, cameraStateCallback, handler);
                } catch (CameraAccessException e) {
                    // The open failed, so the permit taken above is given back here and a later
                    // close or open does not block on it.
                    cameraOpenCloseLock.release();
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
                }
            }
        }
        // If the texture is already available, preview sizing runs now with its current size.
        // Otherwise textureListener is registered to be notified when the texture becomes
        // available.
        if (textureView.isAvailable()) {
            configureTransform(textureView.getWidth(), textureView.getHeight());
        } else {
            textureView.setSurfaceTextureListener(textureListener);
        }
        // The orientation listener is enabled only when the device can detect orientation. onPause
        // disables it.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Sets up member variables related to the camera facing the given direction
     */
    public final boolean setUpCameraOutputs(int lensFacing) {
        // Without a CameraManager, an error dialog is shown and false is returned, so openCamera
        // does nothing with the device.
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (manager == null) {
            ErrorDialogFragment errorDialog = new ErrorDialogFragment();
            errorDialog.message = "This device doesn't support Camera2 API.";
            errorDialog.show(getFragmentManager(), "dialog");
            return false;
        }
        try {
            // Takes the first camera in ID order whose facing is not the opposite of the one
            // requested. A request for back skips front cameras and any other request skips back
            // cameras, so a camera with a null or external facing is accepted for either.
            for (String cameraId : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                } else {
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        continue;
                    }
                }
                StreamConfigurationMap map =
                        characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] rawSizes = map.getOutputSizes(ImageFormat.JPEG);
                // Get the largest of JPEG_SIZES which satisfies aspect-ratios
                //    and is larger than minimum resolution
                List<Size> jpegSizes = new ArrayList<>();
                for (Size size : rawSizes) {
                    // 307200 is 640 × 480. For example, 4032x3024 has 12,192,768 pixels and a
                    // ratio of about 1.333, and it is kept only if that ratio lies strictly inside
                    // the first AspectRatioRange bounds.
                    if ((size.getWidth() * size.getHeight()) >= 307200.0F) { // jpeg >= 640x480
                        float aspectRatio = size.getWidth() / (float) size.getHeight();
                        if (aspectRatio > AspectRatioRange.minAspectRatios[0] &&
                                aspectRatio < AspectRatioRange.maxAspectRatios[0]) {
                            jpegSizes.add(size);
                        }
                    }
                }
                // Collections.max throws NoSuchElementException when no JPEG size passed both
                // filters.
                Size largestJpeg = Collections.max(jpegSizes, new SizeComparator());
                synchronized (stateLock) {
                    // An existing holder whose surface is non-null is reused as it is. Otherwise a
                    // new JPEG reader is made at the largest size, holding up to 5 images at once.
                    if (imageReaderHolder == null || imageReaderHolder.getSurfaceOrNull() == null) {
                        ImageReader imageReader = ImageReader.newInstance(
                                largestJpeg.getWidth(), largestJpeg.getHeight(), ImageFormat.JPEG, 5);
                        imageReaderHolder = new ImageReaderHolder();
                        imageReaderHolder.refCount = 0L;
                        imageReaderHolder.reader = imageReader;
                    }
                    // The image listener is bound to the current backgroundHandler on every call,
                    // so a reopen after onResume delivers images on the new thread.
                    imageReaderHolder.getReader()
                            .setOnImageAvailableListener(imageAvailableListener, backgroundHandler);
                    cameraCharacteristics = characteristics;
                    this.cameraId = cameraId;
                }
                // Returns after the first matching camera, with its characteristics and ID stored
                // under stateLock.
                return true;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reached when no camera matches the facing or the camera list cannot be read, and shows
        // the same dialog in both cases.
        ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.message = "This device doesn't support capturing RAW photos";
        errorDialog.show(getFragmentManager(), "dialog");
        return false;
    }

    /**
     * Needs previewSize, cameraDevice, imageReaderHolder and an available texture. The session is
     * created with both the preview surface and the JPEG reader surface, so later still requests
     * can target the reader without a new session. The preview request itself targets only the
     * preview surface, and SessionStateCallback receives the outcome on backgroundHandler.
     */
    public final void createPreviewSession() {
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(texture);

            //Create a CaptureRequest.Builder for a preview capture request.
            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            //Set up the preview surface as the output target
            previewRequestBuilder.addTarget(previewSurface);

            //Here we create a CameraCaptureSession for camera preview.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface,
                            imageReaderHolder.getReader().getSurface()),
                    new SessionStateCallback(this), backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only sizes within the maximums whose height equals width * h / w in integer
     * arithmetic. For example, with a 4032x3024 ratio, 1440x1080 matches because 1440 * 3024 /
     * 4032 = 1080. With choices 1920x1440, 1440x1080 and 640x480, a 1200x900 target and a
     * 1920x1080 maximum, 1920x1440 exceeds the height limit and 640x480 is too small, so 1440x1080
     * is returned.
     */
    public static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight,
                                         Size aspectRatio) {
        // Collect the supported resolutions that are at least as big as the preview Surface
        List<Size> bigEnough = new ArrayList<Size>();
        // Collect the supported resolutions that are smaller than the preview Surface
        List<Size> notBigEnough = new ArrayList<Size>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();
        for (Size option : choices) {
            if (option.getWidth() <= maxWidth && option.getHeight() <= maxHeight &&
                    option.getHeight() == option.getWidth() * h / w) {
                if (option.getWidth() >= width && option.getHeight() >= height) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }
        //Pick the smallest of those big enough. If there is no one big enough,
        //pick the largest of those, not big enough.
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new SizeComparator());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new SizeComparator());
        } else {
            Log.e("Camera2Activity", "Couldn't find any suitable preview size");
            // Falls back to the first choice when no size matches the ratio and limits; an empty
            // choices array would throw here.
            return choices[0];
        }
    }

    /**
     * Chooses the preview size for the given view size and fits the aspect ratio of `textureView` to it.
     * The preview session is recreated when the aspect ratio changes while the camera is running.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    public final void configureTransform(int viewWidth, int viewHeight) {
        // Runs entirely under stateLock so the characteristics, textureView ratio and previewSize
        // change together with respect to other code holding the lock.
        synchronized (stateLock) {
            if (null == textureView) {
                return;
            }
            StreamConfigurationMap map;
            try {
                // Before a camera has been set up, cameraCharacteristics is null; the resulting
                // NullPointerException is caught and the method returns without sizing.
                map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            } catch (NullPointerException e) {
                //No camera characteristics available yet
                e.printStackTrace();
                return;
            }

            Size[] rawSizes = map.getOutputSizes(ImageFormat.JPEG);
            // Get the largest of JPEG_SIZES which satisfies aspect-ratios
            //    and is larger than minimum resolution
            List<Size> jpegSizes = new ArrayList<>();
            for (Size size : rawSizes) {
                if ((size.getWidth() * size.getHeight()) >= 307200.0F) { // jpeg >= 640x480
                    float aspectRatio = size.getWidth() / (float) size.getHeight();
                    if (aspectRatio > AspectRatioRange.minAspectRatios[0] &&
                            aspectRatio < AspectRatioRange.maxAspectRatios[0]) {
                        jpegSizes.add(size);
                    }
                }
            }
            // Repeats the JPEG filter from setUpCameraOutputs to get the aspect ratio the preview
            // must match, and throws the same way if no size qualifies.
            Size largestJpeg = Collections.max(jpegSizes, new SizeComparator());

            // Find outputSize of preview
            Point displaySize = new Point();
            getWindowManager().getDefaultDisplay().getSize(displaySize);
            // View and display dimensions are swapped before matching against the camera sizes.
            // For example, a 1080x2340 display gives a maximum of 2340 × 1080, which is clamped to
            // 1920 × 1080.
            int rotatedPreviewWidth = viewHeight;
            int rotatedPreviewHeight = viewWidth;
            int maxPreviewWidth = displaySize.y;
            int maxPreviewHeight = displaySize.x;
            if (maxPreviewWidth > 1920) {
                maxPreviewWidth = 1920;
            }
            if (maxPreviewHeight > 1080) {
                maxPreviewHeight = 1080;
            }
            Size optimalSize =
                    chooseOptimalSize(map.getOutputSizes(SurfaceTexture.class), rotatedPreviewWidth, rotatedPreviewHeight,
                            maxPreviewWidth, maxPreviewHeight, largestJpeg);

            // We fit the aspect ratio of TextureView to the size of preview we picked.
            int ratioWidth = optimalSize.getHeight();
            int ratioHeight = optimalSize.getWidth();
            if (ratioWidth < 0 || ratioHeight < 0) {
                throw new IllegalArgumentException("Size cannot be negative.");
            }
            if (textureView.ratioWidth != ratioWidth || textureView.ratioHeight != ratioHeight) {
                textureView.ratioWidth = ratioWidth;
                textureView.ratioHeight = ratioHeight;
                textureView.requestLayout();
            }

            // Only replace the preview size when its aspect ratio changes
            if (previewSize == null || !(Math.abs((double) optimalSize.getWidth() / optimalSize.getHeight()
                    - (double) previewSize.getWidth() / previewSize.getHeight()) <= 0.005)) {
                previewSize = optimalSize;
                if (captureState != 0) {
                    createPreviewSession();
                }
            }
        }
    }

    /**
     * Initiate a still image capture.
     */
    public static void takePicture(Camera2Activity act) {
        // Reads the activity's fields without taking stateLock and returns silently when there is
        // no open device. The still request targets only the JPEG reader surface.
        try {
            CameraDevice device = act.cameraDevice;
            if (device == null) {
                return;
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.addTarget(act.imageReaderHolder.getReader().getSurface());
            // Use the same AE and AF modes as the preview.
            act.setup3AControls(captureBuilder);

            // Rotate the JPEG by the sensor orientation relative to the device rotation
            CameraCharacteristics orientationCharacteristics = act.cameraCharacteristics;
            // JPEG rotation is sensor orientation plus device rotation, with the device rotation
            // negated for a front lens. For example, a back sensor at 90 with ROTATION_0 gives 90.
            // A front sensor at 270 with ROTATION_90 gives (270 - 90 + 360) % 360 = 180.
            int sensorOrientation = orientationCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int deviceOrientation = ORIENTATIONS.get(act.displayRotation);
            if (orientationCharacteristics.get(CameraCharacteristics.LENS_FACING)
                    == CameraCharacteristics.LENS_FACING_FRONT) {
                deviceOrientation = -deviceOrientation;
            }
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
                    (sensorOrientation + deviceOrientation + 360) % 360);

            // Each request gets a fresh tag; the pending entry is stored under that tag before the
            // request is sent, so the capture callbacks can find it.
            captureBuilder.setTag(act.requestCounter.getAndIncrement());

            CaptureRequest request = captureBuilder.build();

            // Keep track of the image of this request until it can be saved
            PendingImage pendingImage = new PendingImage();
            pendingImage.activity = act;
            CameraCharacteristics characteristics = act.cameraCharacteristics;
            synchronized (pendingImage) {
                // Missing characteristics raise an unchecked exception that the
                // CameraAccessException handler below does not catch.
                if (characteristics == null) {
                    throw new NullPointerException();
                }
                pendingImage.characteristics = characteristics;
            }

            act.pendingImages.put((int) request.getTag(), pendingImage);

            act.captureSession.capture(request, act.pictureCallback, act.backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure the given {@link CaptureRequest.Builder} to use auto-focus, auto-exposure, and
     * auto-white-balance controls if available.
     *
     * @param builder The builder to configure.
     */
    public final void setup3AControls(CaptureRequest.Builder builder) {
        // Enable auto-magical 3A run by camera device
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        // Also sets noAutoFocus as a side effect on every call, and runPrecaptureSequence and
        // triggerAutoFocus read that flag.
        Float minFocusDist =
                cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);

        // If MINIMUM_FOCUS_DISTANCE is 0, lens is fixed-focus and we need to skip the AF run.
        noAutoFocus = (minFocusDist == null || minFocusDist == 0);

        // With autofocus, continuous-picture mode is chosen when listed and AUTO otherwise; with
        // fixed focus no AF mode is set at all.
        if (!noAutoFocus) {
            // If there is a "continuous picture" mode available, use it, otherwise default to AUTO.
            boolean continuousPicture = false;
            int[] avail = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (avail != null) {
                for (int mode : avail) {
                    if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                        builder.set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        continuousPicture = true;
                        break;
                    }
                }
            }
            if (!continuousPicture) {  //default to AUTO
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            }
        }

        // Auto-exposure is always on; AWB is set to AUTO only when the device lists it, and
        // otherwise the builder's template value stays.
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        // If there is an auto-magical white balance control mode available, use it.
        int[] avail = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
        if (avail != null) {
            for (int mode : avail) {
                if (mode == CaptureRequest.CONTROL_AWB_MODE_AUTO) {
                    // Allow AWB to run auto-magically if this device supports this
                    builder.set(CaptureRequest.CONTROL_AWB_MODE,
                            CaptureRequest.CONTROL_AWB_MODE_AUTO);
                    break;
                }
            }
        }
    }

    /**
     * Send a capture request to take a picture
     * Take a picture when the shutter is pressed
     */
    public final void runPrecaptureSequence() {
        synchronized (stateLock) {
            // Every press is counted, but the trigger request is sent only when captureState is 2.
            ++captureCount;
            if (captureState == 2) {
                try {
                    if (!noAutoFocus) {
                        // The trigger values stay in previewRequestBuilder for later builds until
                        // changed; triggerAutoFocus later resets the AF trigger to idle.
                        previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                CameraMetadata.CONTROL_AF_TRIGGER_START);
                    }
                    // Legacy-level devices skip the AE precapture trigger and only get the AF
                    // trigger.
                    if (cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) !=
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        previewRequestBuilder.set(
                                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                    }
                    // State and start time are set before the request is sent, so focusCallback
                    // sees state 3 and can time the sequence from captureStartTime.
                    captureState = 3;
                    captureStartTime = SystemClock.elapsedRealtime();
                    captureSession.capture(previewRequestBuilder.build(), focusCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancels a running auto-focus trigger on the preview request and resets the trigger to idle.
     */
    public static void triggerAutoFocus(Camera2Activity act) {
        try {
            if (!act.noAutoFocus) {
                // Sends a single CANCEL request through focusCallback, then sets the builder to
                // IDLE so that later builds from it carry no trigger. Does nothing for fixed-focus
                // lenses.
                act.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                act.captureSession.capture(act.previewRequestBuilder.build(), act.focusCallback, act.backgroundHandler);
                act.previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Apply current GUI info into user-visible labels
     * Shows which side is captured next and enables the buttons for it.
     */
    public final void updateDirectionLabels() {
        // Always re-enables the shutter. When shotIndex is 0, the switch-camera button is enabled
        // and the overlay toggle disabled, and the label reads left; for any other value the
        // reverse applies and the label reads right.
        shutterButton.setEnabled(true);
        TextView label;
        int stringId;
        switch (shotIndex) {
            case 0:
                switchCamButton.setEnabled(true);
                toggleSuperButton.setEnabled(false);
                stringId = R.string.left;
                label = directionPortraitText;
                break;
            default:
                switchCamButton.setEnabled(false);
                toggleSuperButton.setEnabled(true);
                stringId = R.string.right;
                label = directionPortraitText;
                break;
        }
        // The same string goes to the portrait label and both landscape labels.
        label.setText(stringId);
        directionLandscapeLeftText.setText(stringId);
        directionLandscapeRightText.setText(stringId);
    }

    /**
     * Apply current GUI info into user-visible labels
     */
    public final void updateSuperImageVisibility() {
        if (superImageOn) {
            toggleSuperButton.setImageResource(R.drawable.selector_cam_layer);
            superImageView.setVisibility(View.VISIBLE);
        } else {
            toggleSuperButton.setImageResource(R.drawable.selector_cam_layer_clear);
            superImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Consumes volume key presses so they do not change the volume; onKeyUp treats their
        // release as a shutter press.
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onKeyUp(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // A volume key is a shutter press, while the shutter is enabled.
            if (shutterButton.isEnabled()) {
                onClickBtn(shutterButton);
            }
            // Volume keys are reported as handled even when the shutter is disabled and nothing
            // happens.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
