/*
 * Drives a two-shot capture screen, with the camera itself opened by MyCameraSurface22 inside its
 * layout. onCreate restores flash mode, overlay switch and resolution index from the "SaveState"
 * preferences, makes sure the save folder on external storage exists, binds the views and routes
 * every click through one listener. The shutter autofocuses, then takes a picture one second
 * later. pictureListener writes each JPEG to the folder: the first becomes the scaled overlay, and
 * the second ends the activity with both file URIs as the result. onPause writes the settings back
 * with a marker that tells the surface view a saved index exists.
 */
package com.calretro.makeit3d.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Two-shot capture screen. The first picture is saved and shown as a scaled overlay thumbnail; the
 * second is saved and both are handed back. The static fields are written by MyCameraSurface22 as well.
 */
@SuppressWarnings("deprecation")

public class SimpleCamera22 extends Activity{

  /**
   * The surface view; its camera field is null until its surface is created, and every camera call
   * here goes through it.
   */
  static MyCameraSurface22 preview;
  static RelativeLayout takePicLayout;
  static RelativeLayout cameraControlLayout;
  static int pictureWidth;
  static int pictureHeight;
  static ImageView thumbnail;
  static TextView resolutionText;
  static int screenWidth;
  static int screenHeight;
  /**
   * Screen-to-picture factor set by applyPictureSize and used to size the picture frame and
   * overlay.
   */
  static float scale;

  /**
   * Index into preview.sizes pairs, saved across runs.
   */
  static int selectedResolution;

  /**
   * 100 once onPause has stored settings, 0 otherwise.
   */
  static int hasSavedState;

  /**
   * 1 shows the first picture as overlay, 0 hides it.
   */
  static int superPositionOn = 1;

  static Boolean cameraAvailable = true; 

  int maxArea = 1300000;

  Uri pictureUri = null;
  Uri rightPictureUri = null;
  Uri thumbnailUri = null;
  Bitmap pictureBitmap = null;
  String saveDir;
  SoundPool soundPool;
  int focusSuccessSound, focusFailSound;
  int shutterSound;

  AnimationDrawable focusAnimation;

  ImageView autoFocusButton;
  ImageView shutterButton;
  ImageView flashButton;
  TextView directionText;
  TextView superPositionText;
  TextView superPositionStatus;
  LinearLayout superPositionLayout;

  /**
   * 0 until the left picture is saved, then 1; pictureListener picks its branch by this value.
   */
  int captureCount = 0;

  int focusMode = 1; 

  /**
   * Only ever incremented; flashMode % 3 picks the mode and icon (0 on, 1 auto, 2 off), so the
   * default 2 means off.
   */
  static int flashMode = 2;

  /**
   * Indexed by flashMode % 3, in the same order as the cases in applyFlashMode.
   */
  final Integer[] flashIcons = { 

    R.drawable.flash1, R.drawable.flash2, R.drawable.flash3
  };

  /**
   * Index 0 is idle, 1 focusing, 2 focused, 3 failed, as doAutoFocus and autoFocusListener use
   * them.
   */
  final Integer[] afIcons = { 

    R.drawable.af, R.drawable.af_proc, R.drawable.af_yes, R.drawable.af_no  
  };

  /**
   * inJustDecodeBounds reads only the image header, so no pixels are allocated; an exception
   * leaves the result 0.
   */
  public static int readImageWidth(String pathName) {
    int widthOrheight = 0;
    try {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(pathName, options);
      widthOrheight = options.outWidth;
    } catch (Exception e) {
    }
    return widthOrheight;
  }

  public static void applyPictureSize(int width, int height) {
    Camera.Parameters params= preview.camera.getParameters();
    params.setPictureSize(width, height);
    preview.camera.setParameters(params);
    resolutionText.setText(String.format("%d x %d", width, height)); 

    // The smaller of the two ratios makes the whole picture fit the screen: for a 1280x720 screen
    // and 640x480 picture, 2.0 vs 1.5 gives 1.5, so the frame is 960x720 (+0.5F rounds).
    scale = (float) screenWidth/width;

    float t_scale = (float) screenHeight/height;

    if(scale >= t_scale) {
      scale = t_scale;
    }

    ViewGroup.LayoutParams takePicParams = takePicLayout.getLayoutParams();
    takePicParams.width = (int)( width*scale + 0.5F);
    takePicParams.height = (int)(height*scale + 0.5F);
    takePicLayout.setLayoutParams(takePicParams);

    ViewGroup.LayoutParams thumbnailParams = thumbnail.getLayoutParams();
    thumbnailParams.width = (int)( width*scale + 0.5F);
    thumbnailParams.height = (int)(height*scale + 0.5F);
    thumbnail.setLayoutParams(thumbnailParams);
  }

  // Downsampling factor that keeps a decoded image about 640 pixels wide.
  static int sampleSizeFor(int width) {
    // Integer division: 2592 gives 4 (decoded 648 wide), 1000 gives 1, and any width of 640 or
    // less, including 0, gives 1.
    return width > 640 ? width / 640 : 1;
  }

  // Applies the camera flash mode for the current flashMode step.
  static void applyFlashMode() {
    Camera.Parameters params = preview.camera.getParameters();
    switch (flashMode % 3) {
      case 0:
      params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
      break;
      case 1:
      params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
      break;
      case 2:
      params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
      break;
      default:
      break;
    }
    preview.camera.setParameters(params);
  }

  public final String getPathFromUri(Uri uri) {
    String[] proj = {MediaStore.Images.Media.DATA};
    // Reads the file path from the first row of the media store's DATA column for this URI.
    Cursor cursor= managedQuery(uri, proj,
    null,
    null,
    null);
    int column_index = cursor
    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    cursor.moveToFirst();
    String path = cursor.getString(column_index);
    cursor.close();
    return path;
  }

  @Override
  public void onBackPressed(){
    this.finish();
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Defaults are flash off (2) and overlay on (1); a missing resolution index keeps the current
    // static value.
    SharedPreferences settings = getSharedPreferences("SaveState", MODE_PRIVATE);
    flashMode = settings.getInt("mFlashFlag", 2);
    superPositionOn = settings.getInt("IsSuperPositionOn", 1);
    selectedResolution = settings.getInt("SelectedResolutionIndex", selectedResolution);
    hasSavedState = settings.getInt("IsSharedPreferencesExist", 0);

    getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);  
    setContentView(R.layout.simplecamera22);


    Display display = getWindowManager().getDefaultDisplay(); 
    screenWidth = display.getWidth();
    screenHeight = display.getHeight();

    // Alternates the focusing and idle icons every 200 ms, looping, as the autofocus button's
    // background.
    focusAnimation = new AnimationDrawable();

    focusAnimation.addFrame(getResources().getDrawable(R.drawable.af_proc), 200);
    focusAnimation.addFrame(getResources().getDrawable(R.drawable.af), 200);
    focusAnimation.setOneShot(false);


    soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
    focusSuccessSound = soundPool.load(this, R.raw.focus_success, 1);
    focusFailSound = soundPool.load(this, R.raw.focus_fail, 1);
    shutterSound = soundPool.load(this, R.raw.shutter, 1);


    // Without mounted external storage the activity ends before any view is bound.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
      Toast.makeText(this,
      "No SD card",
      Toast.LENGTH_LONG).show();
      finish();
    }else{
      saveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MakeIt3D_Camera";
      File saveDirFile = new File(saveDir);
      // mkdir creates only the last path level, so failure also ends the activity.
      if (!saveDirFile.exists() && !saveDirFile.mkdir())
      {
        Toast.makeText(this,
        "no folder to save picture.",
        Toast.LENGTH_LONG).show();
        finish();
      }
      else
      {
        preview = (MyCameraSurface22) findViewById(R.id.preview);
        takePicLayout = (RelativeLayout) findViewById(R.id.relative_takepic); 
        cameraControlLayout= (RelativeLayout) findViewById(R.id.relative_cameracontrol); 
        autoFocusButton = (ImageView) findViewById(R.id.autof);
        shutterButton = (ImageView) findViewById(R.id.shutter);
        flashButton = (ImageView) findViewById(R.id.flash);
        resolutionText = (TextView) findViewById(R.id.resolution);
        directionText = (TextView) findViewById(R.id.direction);
        thumbnail = (ImageView) findViewById(R.id.iv_image);
        superPositionText = (TextView) findViewById(R.id.superposition);
        superPositionStatus = (TextView) findViewById(R.id.on_off);
        superPositionLayout = (LinearLayout) findViewById(R.id.linear_super_onoff);

        // Stays hidden until surfaceCreated has set a picture size.
        cameraControlLayout.setVisibility(View.GONE);
        directionText.setText(R.string.leftpic);   
        superPositionText.setText(R.string.superposition);
        if(superPositionOn==1){
          superPositionStatus.setText(R.string.on);
          thumbnail.setVisibility(View.VISIBLE);
        } else{
          superPositionStatus.setText(R.string.off);
          thumbnail.setVisibility(View.GONE);
        }
        superPositionText.setTextColor(Color.GRAY);
        superPositionStatus.setTextColor(Color.GRAY);



        autoFocusButton.setBackgroundDrawable(focusAnimation);
        autoFocusButton.setImageResource(afIcons[0]);

        flashButton.setImageResource(flashIcons[flashMode%3]);


        autoFocusButton.setOnClickListener(clickListener);
        flashButton.setOnClickListener(clickListener);
        shutterButton.setOnClickListener(clickListener);
        superPositionLayout.setOnClickListener(clickListener);
        resolutionText.setOnClickListener(clickListener);
      }
    }

  }

  @Override
  protected void onDestroy()
  {
    soundPool.release();
    super.onDestroy();
  }

  @Override  
  protected void onPause()
  {
    super.onPause();
    SharedPreferences settings = getSharedPreferences("SaveState", MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

    editor.putInt("mFlashFlag", flashMode);
    editor.putInt("IsSuperPositionOn", superPositionOn);
    editor.putInt("SelectedResolutionIndex", selectedResolution);
    // Tells surfaceCreated on the next start to reuse SelectedResolutionIndex instead of picking
    // the smallest size.
    editor.putInt("IsSharedPreferencesExist", 100);
    // commit writes synchronously, so the values are stored before the activity can be killed.
    editor.commit();
  }

  View.OnClickListener clickListener = new View.OnClickListener(){

    public void onClick(View v){
      switch (v.getId()) {
        case R.id.autof:
        doAutoFocus();

        break;
        case R.id.shutter:

        if(cameraAvailable == false) {
          Toast.makeText(getApplicationContext(), getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
          break;

        }else {
          // The first press takes the left picture, the second the right one. capture() forces
          // superposition on, and its status and the overlay show it.
          capture();
          superPositionOn = 1;
          superPositionStatus.setText(R.string.on);
          thumbnail.setVisibility(View.VISIBLE);
          SharedPreferences settings = getSharedPreferences("SaveState", MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putInt("IsSuperPositionOn", 1);
          editor.commit();
        }
        break;
        case R.id.flash:
        // Cycles the remainder: 2 (off) becomes 3 (on), then 4 (auto), then 5 (off).
        flashMode ++;
        applyFlashMode();
        flashButton.setImageResource(flashIcons[flashMode%3]); 
        break;
        case R.id.linear_super_onoff:
        if(superPositionOn == 0){
          superPositionOn = 1;
          SharedPreferences settings = getSharedPreferences("SaveState", MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putInt("IsSuperPositionOn", 1);
          editor.commit();
          superPositionStatus.setText(R.string.on);
          thumbnail.setVisibility(View.VISIBLE);


        } else{
          superPositionOn = 0;
          SharedPreferences settings = getSharedPreferences("SaveState", MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          editor.putInt("IsSuperPositionOn", 0);
          editor.commit();

          superPositionStatus.setText(R.string.off);
          thumbnail.setVisibility(View.GONE);
        }
        break;

        case R.id.resolution:
        // The resolution list opens only while the camera is marked available.
        if(SimpleCamera22.cameraAvailable){
          Intent intent = new Intent();
          intent.setClass(SimpleCamera22.this, ResolutionList.class);
          SimpleCamera22.this.startActivity(intent);
        } else {
          Toast.makeText(getApplicationContext(), getString(R.string.camera_not_available), Toast.LENGTH_SHORT).show();
        }
        break; 
        default:
        break;
      }
    }
  };


  Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback(){ 
    @Override
    public void onAutoFocus(boolean focused, Camera camera) {

      // Either result shows its icon and sound for 200 ms, then the icon returns to idle.
      if(focused == true){

        autoFocusButton.setImageResource(afIcons[2]);
        soundPool.play(focusSuccessSound, 1, 1, 0, 0, 1);

        new Handler().postDelayed(new Runnable() { 
          @Override
          public void run() {
            autoFocusButton.setImageResource(afIcons[0]);
          }

        }, 200);   

      }else{ 
        autoFocusButton.setImageResource(afIcons[3]);
        soundPool.play(focusFailSound, 1, 1, 0, 0, 1);

        new Handler().postDelayed(new Runnable() { 
          @Override
          public void run() {
            autoFocusButton.setImageResource(afIcons[0]);
          }

        }, 200);       
      } 
    }
  };

  protected void doAutoFocus(){

    autoFocusButton.setImageResource(afIcons[1]);
    focusAnimation.run();

    Camera.Parameters parameters = preview.camera.getParameters();
    // Null focus areas let the camera choose; the call is made only when the device supports focus
    // areas.
    if(parameters.getMaxNumFocusAreas() > 0){
      parameters.setFocusAreas(null);
    } 
    preview.camera.setParameters(parameters);

    // The outcome arrives in autoFocusListener.
    preview.camera.autoFocus(autoFocusListener);
  }

  Camera.PictureCallback pictureListener = new Camera.PictureCallback(){  
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
      if(data != null){
        // Only the first capture becomes the overlay thumbnail and advances the direction text.
        // The second is written to disk and ends the screen with both pictures.
        if(captureCount == 0){
          // Names use the millisecond clock; if the name already exists nothing is written and
          // captureCount stays 0.
          String fileName= "IMG_"+System.currentTimeMillis()+".jpg";   
          File file= new File(saveDir, fileName);


          if(file.exists() == false)
            try{
              try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                fos.write(data); 
                fos.flush();
              }
              pictureUri = Uri.fromFile(file); 
              // Taking a picture stops the preview, so it is restarted here to frame the second
              // shot.
              preview.camera.startPreview();
              preview.camera.cancelAutoFocus();

              BitmapFactory.Options options = new BitmapFactory.Options();
              // Decodes about 640 pixels wide so the overlay bitmap stays small.
              options.inSampleSize = sampleSizeFor(readImageWidth(pictureUri.getPath()));
              pictureBitmap = BitmapFactory.decodeFile(pictureUri.getPath(), options);
              thumbnail.setImageBitmap(pictureBitmap);           
              captureCount = 1;
              directionText.setText(R.string.rightpic);    
            }catch(Exception ex){
              ex.printStackTrace();
              Toast.makeText(getApplicationContext(), getString(R.string.picturecapture),
              Toast.LENGTH_LONG).show();
            }
          } else {
            String fileName= "IMG_"+System.currentTimeMillis()+".jpg";   
            File file= new File(saveDir, fileName);
            if(file.exists() == false)
              try{
                try (FileOutputStream fos = new FileOutputStream(file.getPath())) {
                  fos.write(data);
                  fos.flush();
                }
                rightPictureUri = Uri.fromFile(file);
                // Both pictures are taken: the left one goes back as the data, the right one as
                // the "right_pic" extra.
                setResult(RESULT_OK, new Intent().setData(pictureUri).putExtra("right_pic", rightPictureUri.toString()));
                finish();

                // finish only schedules the activity's end, so these calls still reach the open
                // camera.
                preview.camera.startPreview();
                preview.camera.cancelAutoFocus();
              }catch(Exception ex){
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(), getString(R.string.picturecapture),
                Toast.LENGTH_LONG).show();
              }
            }           
          } 
        }
      };

      private void capture(){
        // Focus is started without waiting for its result; the picture is taken 1 s later, and the
        // shutter stays unclickable until 1 s after that, so one press gives one picture.
        preview.camera.autoFocus(autoFocusListener);
        shutterButton.setClickable(false);
        soundPool.play(shutterSound, 1, 1, 0, 0, 1);

        new Handler().postDelayed(new Runnable() { 
          @Override
          public void run() {
            preview.camera.takePicture(null, null, pictureListener);
            new Handler().postDelayed(new Runnable() { 
              @Override
              public void run() {                      

                shutterButton.setClickable(true);
              }
            }, 1000);  
          }    
        }, 1000);

      } 
    }
