/*
 * Runs a three-page flow that builds a stereo 3D image from two photos: a start page with a random
 * talk bubble, a page where an upper and a lower picture are chosen, and an adjust page that
 * previews the combined result. pageState selects the page, and showPage swaps page visibility
 * while freeing or reloading the bitmaps each page does or does not need. The chosen URIs are
 * decoded at a reduced sample size and their pixels are handed to the native processor. The
 * offsets and depth strength then drive both the preview and the final save. loadSourceImages must
 * run before refreshAdjustedImage and saveStereoOutput, because it loads the processor and records
 * previewSampleSize.
 */
package com.calretro.makeit3d.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

public class MakeIt3D extends Activity {
	public static int selectionIndex=0;
	/**
	 * Static, filled from a string array resource in onCreate; showRandomTalk indexes it within
	 * talkCount.
	 */
	private static String[] talkLines;

	/**
	 * Ten drawables picked at random for the talk bubble; talkImageCount is taken from this
	 * array's length, so an entry added here becomes eligible with no other change.
	 */
	private static final Integer[] talkImages = {R.drawable.talk_00,R.drawable.talk_01,R.drawable.talk_02,R.drawable.talk_03,R.drawable.talk_04,
		R.drawable.talk_05,R.drawable.talk_06,R.drawable.talk_07,R.drawable.talk_08,R.drawable.talk_09};
	
	static int mode3D = 1;	// selected 3D output mode; 3 writes an animated GIF
	/**
	 * Read in onCreate from preferences: 0 when nothing was ever saved, 100 once onPause has
	 * written them.
	 */
	static int prefsExistFlag;
	
	// MAIN PAGE
	private ImageView iconFacebook;
	private ImageView iconYoutube;
	private ImageView iconInfo;
	private ImageView iconHelp;
	private Button cameraButton;
	private Button galleryButton;
	
	// GALLERY PAGE
	ImageView galleryLeft;	// upper image
	ImageView galleryRight;	// lower image
	private TextView leftPicLabel;
	private TextView rightPicLabel;
	private LinearLayout buttonRow;
	private LinearLayout leftLegLayout;
	private LinearLayout rightLegLayout;
	private RelativeLayout glassMain;
	private RelativeLayout galleryMidLayout;
	private Button swapButton;
	private Button confirmButton;
	private int previewSampleSize;	// used for processing in low-memory preview mode
	private int fullSampleSize;		// used for processing full size images
	private int scaleFactor;		// scale between fullSampleSize and previewSampleSize
	/**
	 * Full path of the last file chosen by saveStereoOutput, ending in .gif in mode 3 and .jpg
	 * otherwise.
	 */
	String outputPath;
	/**
	 * Offsets are given to the native processor on preview-scale images; saveStereoOutput
	 * multiplies them by scaleFactor before using them on the finer images.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Passed unchanged to both the preview adjustment and the final save, unlike the offsets,
	 * which are rescaled for saving.
	 */
	float depthStrength;
	/**
	 * Frame paths passed to the native save and read back as GIF frames; they are assigned only
	 * when mode3D is 3.
	 */
	private String tempLeftPath;
	private String tempRightPath;
	
	// ADJUST PAGE
	private LinearLayout adjustLayout;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private ImageView arrowUpSmall;
	private ImageView arrowDownSmall;
	private ImageView arrowLeftSmall;
	private ImageView arrowRightSmall;
	private ImageView arrowCw;
	private ImageView arrowCcw;
	private ImageView arrowCwSmall;
	private ImageView arrowCcwSmall;
	private ImageView settingsIcon;
	private ImageView adjustImage;
	private Button autoAdjustButton;
	private Button adjustConfirmButton;
	
	// main page layout
	private RelativeLayout iconsLayout;
	private LinearLayout margin2Layout;
	private LinearLayout margin3Layout;
	private LinearLayout margin4Layout;
	private LinearLayout margin5Layout;
	private LinearLayout talkLayout;
	private TextView talkText;
	private ImageView talkImage;
	
	// image processing (native module)
	private mycv imageProcessor = new mycv();
	
	/**
	 * Gallery preview bitmaps live while the gallery page shows; loadSourceImages and
	 * saveStereoOutput reuse these fields briefly and recycle them once their pixels are passed
	 * on.
	 */
	Bitmap leftBitmap;
	Bitmap rightBitmap;
	/**
	 * Decoded preview of the processor's output on the adjust page; it is freed on leaving that
	 * page or pausing on it.
	 */
	private Bitmap adjustedBitmap;
	/**
	 * Sizes of the most recent decode of each picture, in subsampled pixels; they also size the
	 * pixel arrays handed to the processor.
	 */
	private int leftHeight;
	private int leftWidth;
	private int rightHeight;
	private int rightWidth;

	// etc flags and widgets
	View mainPage;
	View galleryPage;
	View adjustPage;
	String saveFolder;
	
	// screen UI constants
	private int adHeight;
	private int iconMargin;
	private int screenWidth;
	private int screenHeight;
	private float density;
	
	// states
	Uri leftUri = null;
	/**
	 * The chosen pictures as content URIs, null until picked; the loaders resolve them to a path
	 * on every call.
	 */
	Uri rightUri = null;
	/**
	 * 0 is the main page, 1 the gallery page and 2 the adjust page; showPage, onPause, onResume
	 * and onBackPressed all branch on it, and any other value leaves the pages unchanged in
	 * showPage.
	 */
	int pageState;
	
	// start talk
	private Random random;
	/**
	 * Bounds for the random indices in showRandomTalk; onCreate sets both before the first talk is
	 * shown.
	 */
	int talkCount;
	int talkImageCount;
	
	//Google Analytics
	HashMap<MainActivity.TrackerName, Tracker> trackers = new HashMap<MainActivity.TrackerName, Tracker>();
	
	// Methods
	private int computeInSampleSize(int target, int current){
		// Returns the power of two that brings current down to target or below. For target 1080
		// and current 4000: at k=0, 2160 is still under 4000; at k=1, 2160 < 4000 and 4320 >=
		// 4000, so 4 is returned and 4000 decodes to 1000. A current at or under target, including
		// 0 from a failed size read, gives 1.
		int sampleSize = 1;
		if(target < current){
			for(int k=0;k<10;k++){
				if((int)Math.pow(2, k) * target < current && (int)Math.pow(2, k + 1) * target >= current) {
					sampleSize = (int)Math.pow(2, k+1);
					// Pushing k past the bound ends the loop at the first match; if current
					// exceeds 1024 times target, no k matches and the result stays 1.
					k=1000;
				}
			}
		}
		
		return sampleSize;
	}
	
	/**
	 * Reads only the image header, because inJustDecodeBounds makes decodeFile fill the size
	 * fields without allocating pixels; an exception yields 0. Each call opens the file again, so
	 * callers that need both sides do two header reads.
	 */
	public static int getImageWidth(String path) {
		int imageWidth = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			imageWidth = options.outWidth;
		} catch (Exception e) {

		}
		return imageWidth;
	}

	/**
	 * Same header-only read as getImageWidth, returning the height, or 0 when an exception is
	 * thrown.
	 */
	public static int getImageHeight(String path) {
		int imageHeight = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			imageHeight = options.outHeight;
		} catch (Exception e) {

		}
		return imageHeight;
	}
	
	/**
	 * Shows one page and trims memory to what it needs: the main page drops every bitmap, the
	 * gallery page rebuilds its two previews from the stored URIs and drops the adjusted image,
	 * and the adjust page drops the gallery previews but keeps the adjusted one. Each ImageView is
	 * cleared before its bitmap is recycled, so it never draws a recycled bitmap.
	 */
	final void showPage() {
		switch(pageState) {
		case 0:
			// main page
			if(leftUri != null) {
				// The view is cleared only when a URI is set; otherwise it still shows the
				// placeholder resource set in onCreate.
				galleryLeft.setImageDrawable(null);
			}
			if(leftBitmap != null) {
				leftBitmap.recycle();
				leftBitmap = null;
			}
			if(rightUri != null) {
				galleryRight.setImageDrawable(null);
			}
			if(rightBitmap != null) {
				rightBitmap.recycle();
				rightBitmap = null;
			}
			if(adjustedBitmap != null) {
				adjustImage.setImageDrawable(null);
				adjustedBitmap.recycle();
				adjustedBitmap = null;
			}
			
			mainPage.setVisibility(View.VISIBLE);
			galleryPage.setVisibility(View.GONE);
			adjustPage.setVisibility(View.GONE);
			break;
		case 1:
			// gallery page
			if(leftUri != null) {
				// Reloading here restores the previews after returning from the adjust page, where
				// they were recycled.
				loadLeftImage();
			}
			if(rightUri != null) {
				loadRightImage();
			}
			if(adjustedBitmap != null) {
				adjustImage.setImageDrawable(null);
				adjustedBitmap.recycle();
				adjustedBitmap = null;
			}
			
			mainPage.setVisibility(View.GONE);
			galleryPage.setVisibility(View.VISIBLE);
			adjustPage.setVisibility(View.GONE);
			break;
		case 2:
			// adjust page
			if(leftUri != null) {
				// The adjust page draws from adjustedBitmap, which refreshAdjustedImage fills, so
				// the gallery previews can go.
				galleryLeft.setImageDrawable(null);
			}
			if(leftBitmap != null) {
				leftBitmap.recycle();
				leftBitmap = null;
			}
			if(rightUri != null) {
				galleryRight.setImageDrawable(null);
			}
			if(rightBitmap != null) {
				rightBitmap.recycle();
				rightBitmap = null;
			}
			
			mainPage.setVisibility(View.GONE);
			galleryPage.setVisibility(View.GONE);
			adjustPage.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Decodes the upper picture for the gallery preview, subsampled so its longer side ends up
	 * near 1080 pixels or less; a 3000-pixel side uses sample size 4 and decodes to 750. The old
	 * bitmap is recycled before the new decode, so both are never in memory together. Exceptions
	 * propagate to the caller, which onActivityResult catches.
	 */
	final void loadLeftImage() {
		// FileUtils.getPath turns the URI into a file path, which both size reads and the decode
		// use.
		String	path = FileUtils.getPath(this, leftUri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = computeInSampleSize(1080,
				Math.max(getImageWidth(path), getImageHeight(path)));
		
		if(leftBitmap != null) {
			leftBitmap.recycle();
			leftBitmap = null;
		}
		// decodeFile returns null when the file cannot be decoded, and setImageBitmap(null) then
		// leaves the view empty.
		leftBitmap = BitmapFactory.decodeFile(path, options);
		galleryLeft.setImageBitmap(leftBitmap);
	}
	
	/**
	 * Mirror of loadLeftImage for the lower picture, using rightUri, rightBitmap and galleryRight.
	 */
	final void loadRightImage() {
		String	path = FileUtils.getPath(this, rightUri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = computeInSampleSize(1080,
				Math.max(getImageWidth(path), getImageHeight(path)));
		
		if(rightBitmap != null) {
			rightBitmap.recycle();
			rightBitmap = null;
		}
		rightBitmap = BitmapFactory.decodeFile(path, options);
		galleryRight.setImageBitmap(rightBitmap);
	}
	
	/**
	 * Picks a talk line and a talk image independently, each from its own random draw. A negative
	 * draw is negated before the modulo, so -23 with ten images gives index 3. Both counts must be
	 * positive and talkLines loaded, which onCreate arranges before its first call.
	 */
	final void showRandomTalk(int talkCount, int talkImageCount) {
		int randomNumber = random.nextInt();
		if (randomNumber < 0) {
			randomNumber = randomNumber * (-1);
		}
		int talkImageIndex = randomNumber % talkImageCount;
		randomNumber = random.nextInt();
		if (randomNumber < 0) {
			randomNumber = randomNumber * (-1);
		}
		int talkIndex = randomNumber % talkCount;
		talkText.setText(talkLines[talkIndex]);
		talkImage.setImageResource(talkImages[talkImageIndex]);
	}	
	
	/**
	 * Runs the native adjustment with the current offsets and depth, then decodes the encoded
	 * image bytes it returns into a fresh preview bitmap. The processor must already hold both
	 * sources from loadSourceImages. The previous preview is recycled before the new decode.
	 */
	final void refreshAdjustedImage() {
		imageProcessor.adjustImages(offsetX, offsetY, depthStrength);

		byte[] tempBytes = imageProcessor.getAdjustedImage();
		if(adjustedBitmap != null) {
			adjustedBitmap.recycle();
			adjustedBitmap = null;
		}
		adjustedBitmap = BitmapFactory.decodeByteArray(tempBytes, 0, tempBytes.length);
		adjustImage.setImageBitmap(adjustedBitmap);
	}
	
	/**
	 * Loads both pictures at preview scale into the native processor, replacing what it held. The
	 * sample size is computed from the upper picture alone and reused for the lower one, so both
	 * decode at the same ratio even if their sizes differ.
	 */
	final synchronized void loadSourceImages() {
		imageProcessor.releaseImages();	// release memory used by native image processor
		BitmapFactory.Options options = new BitmapFactory.Options();
		// this is the low-res preview mode:
		options.inSampleSize = computeInSampleSize(1080, Math.max(
				getImageWidth(FileUtils.getPath(this, leftUri)),
				getImageHeight(FileUtils.getPath(this, leftUri))));
		// Kept so that saveStereoOutput can convert preview-scale offsets to the scale it saves
		// at.
		previewSampleSize = options.inSampleSize;
		
		// load the left image
		if(leftBitmap != null) {
			leftBitmap.recycle();
			leftBitmap = null;
		}
		leftBitmap = BitmapFactory.decodeFile(FileUtils.getPath(this, leftUri), options);

		leftHeight = leftBitmap.getHeight();
		leftWidth = leftBitmap.getWidth();
		// getPixels fills one color int per pixel, row by row, with a stride equal to the width;
		// that layout goes to the processor together with the width and height.
		int pix[] = new int[leftWidth*leftHeight];
		leftBitmap.getPixels(pix, 0, leftWidth, 0, 0,
	             leftWidth, leftHeight);
		imageProcessor.setSourceImageLred(pix,leftWidth, leftHeight);

		// Recycled right after its pixels are passed on, so the two pictures are never held as
		// bitmaps at the same time.
		leftBitmap.recycle();
		leftBitmap = null;
		
		// load the right image
		if(rightBitmap != null) {
			rightBitmap.recycle();
			rightBitmap = null;
		}
		rightBitmap = BitmapFactory.decodeFile(FileUtils.getPath(this, rightUri), options);

		rightHeight = rightBitmap.getHeight();
		rightWidth = rightBitmap.getWidth();
		pix = new int[rightWidth*rightHeight];
		rightBitmap.getPixels(pix, 0, rightWidth, 0, 0,
	             rightWidth, rightHeight);
		imageProcessor.setSourceImageR(pix, rightWidth, rightHeight);
		rightBitmap.recycle();
		rightBitmap = null;
	}
	
	/**
	 * Re-decodes both images at a finer sample size (target 1280 instead of 1080) and writes the
	 * result to a timestamped file in the MakeIt3D folder on external storage. A failure is thrown
	 * on to the caller. It holds the activity's lock, so onPause, onDestroy and the reload on
	 * resume wait for it instead of releasing the images that it works on.
	 */
	final synchronized void saveStereoOutput() {
		// save folder name
		saveFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+"MakeIt3D";
		// mkdirs also creates any missing parent folders.
		File folder = new File(saveFolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// filename
		Calendar cal = Calendar.getInstance();
		
		// The name carries the time to the second, as M3Ds-YYYY-MM-DD-HH-MM-SS; Calendar.MONTH
		// counts from zero, hence the +1.
		if(mode3D == 3) {
			// GIF animation mode:
			String filename = String.format("M3Ds-%04d-%02d-%02d-%02d-%02d-%02d.gif", 
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND)
					);
			outputPath = saveFolder+"/"+filename;
			// These fixed names go to the native save and are read back below as the two GIF
			// frames.
			tempLeftPath = saveFolder+"/"+"MAKEIT3D_TEMP_L.jpg";
			tempRightPath = saveFolder+"/"+"MAKEIT3D_TEMP_R.jpg";
		} else {
			String filename = String.format("M3Ds-%04d-%02d-%02d-%02d-%02d-%02d.jpg", 
					cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH)+1,
					cal.get(Calendar.DATE),
					cal.get(Calendar.HOUR_OF_DAY),
					cal.get(Calendar.MINUTE),
					cal.get(Calendar.SECOND)
					);
			outputPath = saveFolder+"/"+filename;
		}
		
		// If a file of this name already exists, as with a second save in the same second, nothing
		// is processed or written.
		File file = new File(outputPath);
		try {
			if (!file.exists()) {
				// sample size for full resolution processing:
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = computeInSampleSize(1280, Math.max(
						getImageWidth(FileUtils.getPath(this, leftUri)),
						getImageHeight(FileUtils.getPath(this, leftUri))));
				fullSampleSize = options.inSampleSize;
				// Integer division of two powers of two. For a 1200-pixel upper picture the
				// preview decodes at 2 (600 px) and the save at 1 (1200 px), giving 2, so a
				// preview offset of 5 becomes 10. Equal sample sizes give 1.
				scaleFactor = (int)((float)previewSampleSize / (float)fullSampleSize);	// between preview mode and full mode
				
				// clear memory
				imageProcessor.releaseImages();
				
				// re-load the left image
                if(leftBitmap != null) {
					leftBitmap.recycle();
					leftBitmap = null;
				}
                leftBitmap = BitmapFactory.decodeFile(FileUtils.getPath(this, leftUri), options);
				leftHeight = leftBitmap.getHeight();
				leftWidth = leftBitmap.getWidth();
				int pix[] = new int[leftWidth*leftHeight];
				leftBitmap.getPixels(pix, 0, leftWidth, 0, 0,
			             leftWidth, leftHeight);
				// A false result is reported with a toast and the steps below still run;
				// runOnUiThread makes the toast show on the UI thread whatever thread calls this
				// method.
				if(!imageProcessor.setSourceImageL(pix,leftWidth, leftHeight)) {
					runOnUiThread(() -> Toast.makeText(this, R.string.left_picture_load_fail, Toast.LENGTH_SHORT).show());
				}			
				leftBitmap.recycle();
				leftBitmap = null;
				
				// re-load the right image
				if(rightBitmap != null) {
					rightBitmap.recycle();
					rightBitmap = null;
				}
				rightBitmap = BitmapFactory.decodeFile(FileUtils.getPath(this, rightUri), options);
				rightHeight = rightBitmap.getHeight();
				rightWidth = rightBitmap.getWidth();
				pix = new int[rightWidth*rightHeight];
				rightBitmap.getPixels(pix, 0, rightWidth, 0, 0,
			             rightWidth, rightHeight);
				
				// The lower picture is given the offsets already scaled, the same values
				// saveStereoImage receives below.
				if(!imageProcessor.setSourceImageRforStereo(pix, rightWidth, rightHeight,
						offsetX*scaleFactor, offsetY*scaleFactor)) {
					runOnUiThread(() -> Toast.makeText(this, R.string.right_picture_load_fail, Toast.LENGTH_SHORT).show());
				}
				
				rightBitmap.recycle();
				rightBitmap = null;
				
				// mode3D picks the kind of output; the temporary paths matter only in mode 3 and
				// otherwise hold whatever they held last.
				imageProcessor.saveStereoImage(outputPath, 
						offsetX*scaleFactor, offsetY*scaleFactor,
						depthStrength, mode3D, tempLeftPath, tempRightPath);
				
				// if in GIF anim mode, put the stereo mode images into a GIF file:
				if(mode3D == 3) {
					Bitmap bmpL;
					Bitmap bmpR;
					// The frames are read back without a sample size and encoded as a two-frame
					// GIF at outputPath that alternates every 150 ms and repeats without end.
					bmpL = BitmapFactory.decodeFile(tempLeftPath);
					bmpR = BitmapFactory.decodeFile(tempRightPath);
					if(bmpL != null && bmpR != null) {
						AnimatedGifEncoder gWriter = new AnimatedGifEncoder(); 
						gWriter.start(outputPath);
						gWriter.setDelay(150);
						gWriter.setRepeat(0);
						gWriter.addFrame(bmpL);
						gWriter.addFrame(bmpR);
						gWriter.finish();
						
						// The temporary frames are deleted only after a successful encode; when
						// either fails to decode, they stay in the folder.
						new File(tempLeftPath).delete();
						new File(tempRightPath).delete();
						
						bmpL.recycle();
						bmpR.recycle();
					} else {
						// the temporary frames could not be loaded
						runOnUiThread(() -> Toast.makeText(this, 
								String.format("[GIF]\n%s\n%s", 
								this.getString(R.string.left_picture_load_fail), 
								this.getString(R.string.right_picture_load_fail)), 
								Toast.LENGTH_LONG).show());
					}
				} // end GIF anim mode
			}
		} catch (Exception e) {
			// Any failure, including one caused by a null bitmap from a failed decode above,
			// leaves as a RuntimeException that wraps the cause.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Locks all fifteen adjust-page controls; enableAdjustButtons must touch the same set so the
	 * two stay symmetric.
	 */
	final void disableAdjustButtons() {
		arrowCw.setEnabled(false);
		arrowCcw.setEnabled(false);
		arrowCwSmall.setEnabled(false);
		arrowCcwSmall.setEnabled(false);
		arrowUp.setEnabled(false);
		arrowDown.setEnabled(false);
		arrowUpSmall.setEnabled(false);
		arrowDownSmall.setEnabled(false);
		autoAdjustButton.setEnabled(false);
		arrowLeft.setEnabled(false);
		arrowRight.setEnabled(false);
		arrowLeftSmall.setEnabled(false);
		arrowRightSmall.setEnabled(false);
		adjustConfirmButton.setEnabled(false);
		settingsIcon.setEnabled(false);
	}
	/**
	 * Unlocks the same fifteen controls that disableAdjustButtons locks; onResume and the back key
	 * from the adjust page call it.
	 */
	final void enableAdjustButtons() {
		arrowCw.setEnabled(true);
		arrowCcw.setEnabled(true);
		arrowCwSmall.setEnabled(true);
		arrowCcwSmall.setEnabled(true);
		arrowUp.setEnabled(true);
		arrowDown.setEnabled(true);
		arrowLeft.setEnabled(true);
		arrowRight.setEnabled(true);
		arrowUpSmall.setEnabled(true);
		arrowDownSmall.setEnabled(true);
		arrowLeftSmall.setEnabled(true);
		arrowRightSmall.setEnabled(true);
		adjustConfirmButton.setEnabled(true);
		autoAdjustButton.setEnabled(true);
		settingsIcon.setEnabled(true);
	}
	
	/**
	 * Builds each analytics tracker on first request and caches it by name, so later calls return
	 * the same instance. GLOBAL_TRACKER is created from a property id string, and every other name
	 * from an XML resource. synchronized stops two callers from building the same tracker twice.
	 */
	synchronized Tracker getTracker(MainActivity.TrackerName trackerId) {
		  if (!trackers.containsKey(trackerId)) {

		    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		    Tracker t;
		    if(trackerId == MainActivity.TrackerName.APP_TRACKER){
		    	t = analytics.newTracker(R.xml.app_tracker);
		    }
		    else if(trackerId == MainActivity.TrackerName.GLOBAL_TRACKER){
		    	t = analytics.newTracker("UA-XXXXXXXX-X");
		    }
		    else {
		    	t = analytics.newTracker(R.xml.ecommerce_tracker);
		    }
	    	trackers.put(trackerId, t);
		    
		  }
		  return trackers.get(trackerId);
		}
	
	/**
	 * Looks up the file path MediaStore records for a content URI by reading the DATA column of
	 * the first row; try-with-resources closes the cursor on return or on exception.
	 */
	public String getFilePath(Uri uri) {
		   String[] projection = {MediaStore.Images.Media.DATA };
		 
		   try (Cursor cursor = this.getContentResolver().query(uri, projection, null, null, null)) {
		   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		   cursor.moveToFirst();
		 String data = cursor.getString(column_index);
		    return data;
		   }
	}
	
	/**
	 * Results other than RESULT_OK change nothing. For 1001, having both URIs opens the gallery
	 * page, where showPage loads both previews before the explicit loads run; if either URI is
	 * missing, the main page is shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 1 picks the upper image, 2 the lower, and 1001 returns both at once, with
		// the second as the "right_pic" string extra. A load failure for 1 or 2 drops that URI.
		if (resultCode == RESULT_OK) {
			if(requestCode == 1)
			{
			    try
			    {
			        leftUri = data.getData();
			        loadLeftImage();
			    }
			    catch(Exception e) {  
			    	leftUri = null;
			        
			    }
			}
			else if(requestCode == 2)
			{
			    try
			    {
			        rightUri = data.getData();
			        loadRightImage();
			    }
			    catch(Exception e) {  
			    	rightUri = null;
			        
			    }
			}
			else if (requestCode == 1001) {
				leftUri = data.getData();
				rightUri = Uri.parse(data.getStringExtra("right_pic"));
				if(leftUri != null && rightUri != null) {
					pageState = 1;
					showPage();
					loadLeftImage();
					loadRightImage();
				} else {
					pageState = 0;
					showPage();
				}
			}
		}
    }

	/**
	 * Finds the visible page by asking each page view whether it has focusable content, and relies
	 * on the GONE pages reporting none. From the main page it finishes; from the gallery page it
	 * returns to main with a new talk. From the adjust page it frees the native images, re-enables
	 * the controls and returns to the gallery, whose previews showPage reloads. The default
	 * handling runs only when no page matches.
	 */
	@Override
    public void onBackPressed() {
		if(mainPage.hasFocusable()) {
			this.finish();
		} else {
			if(galleryPage.hasFocusable()) {
				pageState = 0;
				showPage();
				showRandomTalk(talkCount, talkImageCount);
				return;
			} else if (adjustPage.hasFocusable()) {
				imageProcessor.releaseImages();
				
				enableAdjustButtons();
				
				pageState = 1;
				showPage();
				return;
			}
		}
        super.onBackPressed();
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // GA
        getTracker(MainActivity.TrackerName.APP_TRACKER);
        
        // shared preferences
        SharedPreferences prefs = getSharedPreferences(
    	    "SaveState", Context.MODE_PRIVATE);
        prefsExistFlag = prefs.getInt("IsSharedPreferencesExist", 0);	// 0 if never saved
        // A stored mode wins; the current static value is the fallback when none was saved.
        mode3D = prefs.getInt("Selected3DMode", mode3D);
        
        setContentView(R.layout.main);
        
        // page flipper GUI
        mainPage = findViewById(R.id.page_main);
        galleryPage = findViewById(R.id.page_selgal);
        adjustPage = findViewById(R.id.page_adjpic);
        
        // Determine screen size
        Display    display    = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		density  = displayMetrics.density;
		// With density 3, this gives 75 pixels.
		iconMargin = (int)(25 * density); // 25 dp
		
        Point size = new Point();
        try {
        	display.getSize(size);
        } catch(NoSuchMethodError e) {
        	// fallback when Display.getSize is not available
        	size.x = display.getWidth();
        	size.y = display.getHeight();
        }
        
        // full display size, the ad space is subtracted below
        screenWidth = size.x;
        screenHeight = size.y;
         
        pageState = 0;
        // This early call works only because nothing is loaded yet: with pageState 0 and no URIs
        // or bitmaps, showPage just sets visibility, before the gallery and adjust widgets are
        // looked up.
        showPage();
        
        AdView adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        // This height is subtracted from the usable height of every page below.
        adHeight = AdSize.SMART_BANNER.getHeightInPixels(this);
        
        // start talk
        random = new Random();

        // height left for the main page widgets
        int talkLayoutHeight = screenHeight - adHeight - iconMargin - (int)(30 * density); // 30 dp approx

        talkLines = getResources().getStringArray(R.array.talk);
        talkCount = talkLines.length;
        talkImageCount = talkImages.length;
        
        // link widgets to IDs and adjust layouts according to screen size    
        iconsLayout = (RelativeLayout)findViewById(R.id.main_icons);
        margin2Layout = (LinearLayout)findViewById(R.id.main_margin2);
        margin3Layout = (LinearLayout)findViewById(R.id.main_margin3);
        margin4Layout = (LinearLayout)findViewById(R.id.main_margin4);
        margin5Layout = (LinearLayout)findViewById(R.id.main_margin5);
        talkLayout = (LinearLayout)findViewById(R.id.linear_Talk);
        talkText = (TextView)findViewById(R.id.textView_Talk);
        talkImage = (ImageView)findViewById(R.id.imageView_Talk);
        iconFacebook = (ImageView)findViewById(R.id.iv_icon_facebook);
        iconYoutube = (ImageView)findViewById(R.id.iv_icon_youtube);
        iconInfo = (ImageView)findViewById(R.id.iv_icon_info);
        iconHelp = (ImageView)findViewById(R.id.iv_icon_help);
        cameraButton = (Button)findViewById(R.id.btn_main_cam);
        galleryButton = (Button)findViewById(R.id.btn_main_gal);
        
        // The main page heights below are fractions of talkLayoutHeight that add up to 0.99 of it.
        // With screenHeight 1920, adHeight 150 and density 3 it is 1920 - 150 - 75 - 90 = 1605, so
        // the talk bubble gets 369 pixels.
        ViewGroup.LayoutParams talkLayoutLayoutParams = talkLayout.getLayoutParams();
        ViewGroup.LayoutParams iconsLayoutLayoutParams = iconsLayout.getLayoutParams();
        ViewGroup.LayoutParams margin2LayoutLayoutParams = margin2Layout.getLayoutParams();
        ViewGroup.LayoutParams margin3LayoutLayoutParams = margin3Layout.getLayoutParams();
        ViewGroup.LayoutParams margin4LayoutLayoutParams = margin4Layout.getLayoutParams();
        ViewGroup.LayoutParams margin5LayoutLayoutParams = margin5Layout.getLayoutParams();
        ViewGroup.LayoutParams talkImageLayoutParams = talkImage.getLayoutParams();
        ViewGroup.LayoutParams cameraButtonParams = cameraButton.getLayoutParams();
        ViewGroup.LayoutParams galleryButtonParams = galleryButton.getLayoutParams();
        // setting some LayoutParams for talking page
        // in talkLayout
        talkLayoutLayoutParams.height = (int) (talkLayoutHeight * 0.23);
        talkLayoutLayoutParams.width = (int) (screenWidth * 0.6);
        // in margin
        margin2LayoutLayoutParams.height = (int)(talkLayoutHeight * 0.06);
        margin2LayoutLayoutParams.width = 10;
        // in talkImage
        talkImageLayoutParams.height = (int)(talkLayoutHeight * 0.25);
        talkImageLayoutParams.width = (int) (screenWidth * 0.6);
        // in margin3
        margin3LayoutLayoutParams.height = (int) (talkLayoutHeight * 0.06);
        margin3LayoutLayoutParams.width = 10;
        // in cameraButton
        cameraButtonParams.height = (int) (talkLayoutHeight * 0.15);
        cameraButtonParams.width = (int) (screenWidth * 0.9);
        // in margin4
        margin4LayoutLayoutParams.height = (int) (talkLayoutHeight * 0.03);
        margin4LayoutLayoutParams.width = 10;
        // in galleryButton
        galleryButtonParams.height = (int) (talkLayoutHeight * 0.15);
        galleryButtonParams.width = (int) (screenWidth * 0.9);
        // in margin5
        margin5LayoutLayoutParams.height = (int) (talkLayoutHeight * 0.06);
        margin5LayoutLayoutParams.width = 10;
        // in icon
        iconsLayoutLayoutParams.height = (int)(30*density);
        
        // Changed LayoutParams take effect by setting them back on each view.
        iconsLayout.setLayoutParams(iconsLayoutLayoutParams);
        margin2Layout.setLayoutParams(margin2LayoutLayoutParams);
        margin3Layout.setLayoutParams(margin3LayoutLayoutParams);
        margin4Layout.setLayoutParams(margin4LayoutLayoutParams);
        margin5Layout.setLayoutParams(margin5LayoutLayoutParams);
        talkLayout.setLayoutParams(talkLayoutLayoutParams);
        talkImage.setLayoutParams(talkImageLayoutParams);
        cameraButton.setLayoutParams(cameraButtonParams);
        galleryButton.setLayoutParams(galleryButtonParams);
        
        // tie touch events to image view widget
        talkImage.setOnClickListener(clickListener);
        // One clickListener, created by a field initializer when the activity object was
        // constructed and so already present here, serves the clickable widgets of all three
        // pages.
        cameraButton.setOnClickListener(clickListener);
        galleryButton.setOnClickListener(clickListener);
        
        iconFacebook.setOnClickListener(clickListener);
        iconYoutube.setOnClickListener(clickListener);
        iconInfo.setOnClickListener(clickListener);
        iconHelp.setOnClickListener(clickListener);
        
        // the random talk bubble
        showRandomTalk(talkCount, talkImageCount);
        
        // galleryPage widgets
        // height left for the gallery page widgets
        int selPageHeight = screenHeight - adHeight - iconMargin - (int)(30 * density); // 30 dp approx
        
        // temp vars for cleaner coding
        int wTemp;	// temp var for width
        int hTemp;	// temp var for height
        
        // link widgets to IDs
        galleryLeft = (ImageView)findViewById(R.id.iv_gal_l);
        galleryRight = (ImageView)findViewById(R.id.iv_gal_r);
        
        swapButton = (Button)findViewById(R.id.btn_gal_swap);
        confirmButton = (Button)findViewById(R.id.btn_gal_confirm);
        leftPicLabel = (TextView)findViewById(R.id.tv_leftpic);
        rightPicLabel = (TextView)findViewById(R.id.tv_rightpic);
        galleryMidLayout = (RelativeLayout)findViewById(R.id.linear_gal_mid);
        leftLegLayout = (LinearLayout)findViewById(R.id.glass_leg_l);
        rightLegLayout = (LinearLayout)findViewById(R.id.glass_leg_r);
        buttonRow = (LinearLayout)findViewById(R.id.linear_between_buttons);
        glassMain = (RelativeLayout)findViewById(R.id.glass_main);
        
        // declare layouts
        ViewGroup.LayoutParams galleryLeftLayoutParams = galleryLeft.getLayoutParams();		// ImageView
        ViewGroup.LayoutParams galleryRightLayoutParams = galleryRight.getLayoutParams();	// ImageView
        ViewGroup.LayoutParams leftPicLabelLayoutParams = leftPicLabel.getLayoutParams();	// TextView
        ViewGroup.LayoutParams rightPicLabelLayoutParams = rightPicLabel.getLayoutParams();	// TextView
        ViewGroup.LayoutParams swapButtonLayoutParams = swapButton.getLayoutParams();		// Button
        ViewGroup.LayoutParams confirmButtonLayoutParams = confirmButton.getLayoutParams();	// Button
        ViewGroup.LayoutParams galleryMidLayoutParams = galleryMidLayout.getLayoutParams();	// RelativeLayout
        ViewGroup.LayoutParams leftLegLayoutParams = leftLegLayout.getLayoutParams();		// LinearLayout
        ViewGroup.LayoutParams rightLegLayoutParams = rightLegLayout.getLayoutParams();		// LinearLayout
        ViewGroup.LayoutParams glassMainLayoutParams = glassMain.getLayoutParams();
        ViewGroup.LayoutParams buttonRowLayoutParams = buttonRow.getLayoutParams();
        
        // Gallery heights are fractions of selPageHeight. The two pictures at 0.375 each, the
        // middle strip at 0.14 and the two labels at 0.05 each add up to 0.99; a height of 1605
        // gives 601 pixels per picture.
        wTemp = screenWidth;
        
        // apply sizes
        // ImageView
        galleryLeftLayoutParams.height = (int) (selPageHeight * 0.375);
        galleryLeftLayoutParams.width = wTemp;
        
        // ImageView
        galleryRightLayoutParams.height = (int) (selPageHeight * 0.375);
        galleryRightLayoutParams.width = wTemp;
        
        // the middle section holding the buttons and the glasses
        galleryMidLayoutParams.height = (int) (selPageHeight * 0.14);
        galleryMidLayoutParams.width = wTemp;
        
        //TextView
        leftPicLabelLayoutParams.height = (int) (selPageHeight * 0.05);
        rightPicLabelLayoutParams.height = (int) (selPageHeight * 0.05);
        
        // layouts within glassMain layout:
        hTemp = galleryMidLayoutParams.height;
        // The middle strip's height is reused for the glasses block and the button row, and the
        // glasses block spans 85% of the screen width; the buttons and legs below are sized from
        // these values.
        wTemp = (int)(screenWidth * 0.85);
        glassMainLayoutParams.height = hTemp;
        glassMainLayoutParams.width = wTemp;
        buttonRowLayoutParams.height = hTemp;
        buttonRowLayoutParams.width = (int)(wTemp * 0.07);
        
        // Button
        swapButtonLayoutParams.height = (int) (hTemp * 0.8);
        swapButtonLayoutParams.width = (int) (wTemp * 0.4);
        
        // Button
        confirmButtonLayoutParams.height = (int) (hTemp * 0.8);
        confirmButtonLayoutParams.width = (int) (wTemp * 0.4);
        
        // LinearLayout bars that hold glasses in position
        leftLegLayoutParams.height = (int) (hTemp * 0.7);
        leftLegLayoutParams.width = (int) (screenWidth * 0.15);
        rightLegLayoutParams.height = (int) (hTemp * 0.7);
        rightLegLayoutParams.width = (int) (screenWidth * 0.15);
        
        // set LayoutParams
        galleryLeft.setLayoutParams(galleryLeftLayoutParams);
        galleryRight.setLayoutParams(galleryRightLayoutParams);
        leftPicLabel.setLayoutParams(leftPicLabelLayoutParams);
        rightPicLabel.setLayoutParams(rightPicLabelLayoutParams);
        swapButton.setLayoutParams(swapButtonLayoutParams);
        confirmButton.setLayoutParams(confirmButtonLayoutParams);
        galleryMidLayout.setLayoutParams(galleryMidLayoutParams);
        leftLegLayout.setLayoutParams(leftLegLayoutParams);
        rightLegLayout.setLayoutParams(rightLegLayoutParams);
        glassMain.setLayoutParams(glassMainLayoutParams);
        buttonRow.setLayoutParams(buttonRowLayoutParams);
        
        // Placeholder pictures stay until a URI is chosen, since showPage clears a view only when
        // its URI is set.
        galleryLeft.setImageResource(R.drawable.talk_touch_left);
        galleryRight.setImageResource(R.drawable.talk_touch_right);

      	// to tie touch events to image view widgets
        galleryLeft.setOnClickListener(clickListener);
        galleryRight.setOnClickListener(clickListener);
        
        swapButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);        
        
        // adjustPage widgets
        // link widgets to layouts
        adjustLayout = (LinearLayout)findViewById(R.id.linear_adjust_image);	// used for positioning
        // layout
        arrowCw = (ImageView)findViewById(R.id.iv_arrow_cw);
        arrowCcw = (ImageView)findViewById(R.id.iv_arrow_ccw);
        arrowCwSmall = (ImageView)findViewById(R.id.iv_arrow_cw_small);
        arrowCcwSmall = (ImageView)findViewById(R.id.iv_arrow_ccw_small);
        arrowUp = (ImageView)findViewById(R.id.iv_arrow_up);
        arrowDown = (ImageView)findViewById(R.id.iv_arrow_down);
        arrowLeft = (ImageView)findViewById(R.id.iv_arrow_left);
        arrowRight = (ImageView)findViewById(R.id.iv_arrow_right);
        adjustImage = (ImageView)findViewById(R.id.iv_adjust_img1);
        arrowUpSmall = (ImageView)findViewById(R.id.iv_arrow_up_small);
        arrowDownSmall = (ImageView)findViewById(R.id.iv_arrow_down_small);
        arrowLeftSmall = (ImageView)findViewById(R.id.iv_arrow_left_small);
        arrowRightSmall = (ImageView)findViewById(R.id.iv_arrow_right_small);
        settingsIcon = (ImageView)findViewById(R.id.iv_setting);
        autoAdjustButton = (Button)findViewById(R.id.btn_adjust_auto);
        adjustConfirmButton = (Button)findViewById(R.id.btn_adjust_confirm);
        
        // set layout params
        ViewGroup.LayoutParams adjustLayoutLayoutParams = adjustLayout.getLayoutParams();
        ViewGroup.LayoutParams adjustPageLayoutParams = adjustPage.getLayoutParams();
        ViewGroup.LayoutParams arrowCwParams = arrowCw.getLayoutParams();
        ViewGroup.LayoutParams arrowCcwParams = arrowCcw.getLayoutParams();
        ViewGroup.LayoutParams arrowCwSmallParams = arrowCwSmall.getLayoutParams();
        ViewGroup.LayoutParams arrowCcwSmallParams = arrowCcwSmall.getLayoutParams();
        ViewGroup.LayoutParams arrowUpParams = arrowUp.getLayoutParams();
        ViewGroup.LayoutParams arrowDownParams = arrowDown.getLayoutParams();
        ViewGroup.LayoutParams arrowLeftParams = arrowLeft.getLayoutParams();
        ViewGroup.LayoutParams arrowRightParams = arrowRight.getLayoutParams();
        ViewGroup.LayoutParams arrowUpSmallParams = arrowUpSmall.getLayoutParams();
        ViewGroup.LayoutParams arrowDownSmallParams = arrowDownSmall.getLayoutParams();
        ViewGroup.LayoutParams arrowLeftSmallParams = arrowLeftSmall.getLayoutParams();
        ViewGroup.LayoutParams arrowRightSmallParams = arrowRightSmall.getLayoutParams();
        ViewGroup.LayoutParams adjustConfirmButtonParams = adjustConfirmButton.getLayoutParams();
        ViewGroup.LayoutParams autoAdjustButtonParams = autoAdjustButton.getLayoutParams();
        ViewGroup.LayoutParams settingsIconParams = settingsIcon.getLayoutParams();
        ViewGroup.LayoutParams adjustImageParams = adjustImage.getLayoutParams();
        
        // compute image and button sizes
        int adjustViewportHeight = screenHeight  - adHeight - iconMargin - 2;
        // the image takes a 4:3 area of the full screen width
        int adjustLayoutChildHeight = (int) (screenWidth * 3.0F / 4.0F + 0.5F);
        // four button rows share the remaining height
        int arrowButtonHeight = (int) (((float) adjustViewportHeight - adjustLayoutChildHeight - 35 * density) / 4.0F + 0.5F);
        // four arrow buttons per row
        int wideIconWidth = (int) ((screenWidth - 15 * density) / 4);
        // two text buttons share the row with the settings icon
        int narrowIconWidth = (int) ((screenWidth - 10 * density - arrowButtonHeight) / 2);

        // On a 1080 x 1920 screen with adHeight 150 and density 3, the viewport is 1920 - 150 - 75
        // - 2 = 1693 and the 4:3 image is 810 high. Each of the four button rows gets (1693 - 810
        // - 105) / 4 rounded = 195. Each arrow icon is (1080 - 45) / 4 = 258 wide, and each text
        // button is (1080 - 30 - 195) / 2 = 427 wide.
        adjustLayoutLayoutParams.width = screenWidth;
        adjustLayoutLayoutParams.height = adjustLayoutChildHeight;
        adjustPageLayoutParams.width = screenWidth;
        adjustPageLayoutParams.height = adjustViewportHeight;

        // set icon size
        arrowUpParams.width = wideIconWidth;
        arrowUpParams.height = arrowButtonHeight;
        arrowDownParams.width = wideIconWidth;
        arrowDownParams.height = arrowButtonHeight;
        arrowLeftParams.width = wideIconWidth;
        arrowLeftParams.height = arrowButtonHeight;
        arrowRightParams.width = wideIconWidth;
        arrowRightParams.height = arrowButtonHeight;

        arrowUpSmallParams.width = wideIconWidth;
        arrowUpSmallParams.height = arrowButtonHeight;
        arrowDownSmallParams.width = wideIconWidth;
        arrowDownSmallParams.height = arrowButtonHeight;
        arrowLeftSmallParams.width = wideIconWidth;
        arrowLeftSmallParams.height = arrowButtonHeight;
        arrowRightSmallParams.width = wideIconWidth;
        arrowRightSmallParams.height = arrowButtonHeight;
     
        arrowCwParams.width = wideIconWidth;
        arrowCwParams.height = arrowButtonHeight;
        arrowCcwParams.width = wideIconWidth;
        arrowCcwParams.height = arrowButtonHeight;
        
        arrowCwSmallParams.width = wideIconWidth;
        arrowCwSmallParams.height = arrowButtonHeight;
        arrowCcwSmallParams.width = wideIconWidth;
        arrowCcwSmallParams.height = arrowButtonHeight;
        
        adjustConfirmButtonParams.width = narrowIconWidth;
        adjustConfirmButtonParams.height = arrowButtonHeight;
        autoAdjustButtonParams.width = narrowIconWidth;
        autoAdjustButtonParams.height = arrowButtonHeight;        
        
        // The settings icon is square, as wide as a button row is high; that is why its width was
        // subtracted when the two text buttons were sized.
        settingsIconParams.width = arrowButtonHeight;
        settingsIconParams.height = arrowButtonHeight;	
        adjustImageParams.width = screenWidth;
        adjustImageParams.height = adjustLayoutChildHeight;
      
        // assign layout parameters to UI widgets
        adjustLayout.setLayoutParams(adjustLayoutLayoutParams);
        adjustPage.setLayoutParams(adjustPageLayoutParams);
        arrowCw.setLayoutParams(arrowCwParams);
        arrowCcw.setLayoutParams(arrowCcwParams);
        arrowCwSmall.setLayoutParams(arrowCwSmallParams);
        arrowCcwSmall.setLayoutParams(arrowCcwSmallParams);
        
        arrowUp.setLayoutParams(arrowUpParams);
        arrowDown.setLayoutParams(arrowDownParams);
        arrowLeft.setLayoutParams(arrowLeftParams);
        arrowRight.setLayoutParams(arrowRightParams);
        
        arrowUpSmall.setLayoutParams(arrowUpSmallParams);
        arrowDownSmall.setLayoutParams(arrowDownSmallParams);
        arrowLeftSmall.setLayoutParams(arrowLeftSmallParams);
        arrowRightSmall.setLayoutParams(arrowRightSmallParams);
        
        adjustConfirmButton.setLayoutParams(adjustConfirmButtonParams);
        autoAdjustButton.setLayoutParams(autoAdjustButtonParams);
        settingsIcon.setLayoutParams(settingsIconParams);
        adjustImage.setLayoutParams(adjustImageParams);
        

    	// tie touch events to image view widgets
        settingsIcon.setOnClickListener(clickListener);
        arrowUp.setOnClickListener(clickListener);
        arrowDown.setOnClickListener(clickListener);
        arrowLeft.setOnClickListener(clickListener);
        arrowRight.setOnClickListener(clickListener);

        arrowUpSmall.setOnClickListener(clickListener);
        arrowDownSmall.setOnClickListener(clickListener);
        arrowLeftSmall.setOnClickListener(clickListener);
        arrowRightSmall.setOnClickListener(clickListener);
        
        adjustConfirmButton.setOnClickListener(clickListener);
        autoAdjustButton.setOnClickListener(clickListener);
        arrowCw.setOnClickListener(clickListener);
        arrowCcw.setOnClickListener(clickListener);

        arrowCwSmall.setOnClickListener(clickListener);
        arrowCcwSmall.setOnClickListener(clickListener);
        
    } // end of onCreate()
    
    
    // Class to handle clicks on various widgets
    View.OnClickListener clickListener = new ClickHandler(this);
    
    /**
     * The native processor's images are freed whenever the activity is destroyed, whatever page
     * was showing.
     */
    @Override
    protected synchronized void onDestroy() {

    	super.onDestroy();
    	imageProcessor.releaseImages();	// this will release memory used by the native image processing module
    }
    
    @Override
    protected synchronized void onPause(){
    	super.onPause();
    	
    	// shared preferences
        SharedPreferences prefs = getSharedPreferences(
        	    "SaveState", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putInt("Selected3DMode", mode3D);
	    editor.putInt("IsSharedPreferencesExist", 100);
	    // commit writes synchronously, so the mode is stored by the time onPause returns.
	    editor.commit();

	    switch(pageState) {
        case 0:
			// main page
			break;
        case 1:
			// gallery page
			break;
        case 2:
			// adjust page
        	imageProcessor.releaseImages();
        	if(adjustedBitmap != null) {
				adjustImage.setImageDrawable(null);
				adjustedBitmap.recycle();
				adjustedBitmap = null;
			}
			break;
        }
    }
    @Override
    protected void onResume(){
    	super.onResume();
    	
        switch(pageState) {
        case 0:
			// main page
        	showRandomTalk(talkCount, talkImageCount);
			break;
        case 1:
			// gallery page
			break;
        case 2:
        	// adjust page
        	loadSourceImages();	// first load the left/right images for image processing
        	enableAdjustButtons();
        	
        	// The offsets and depth are kept in fields, so the rebuilt preview matches the one
        	// shown before the pause.
        	refreshAdjustedImage();
			break;
        }
    }
    
    /**
     * Paired with onStop so Google Analytics sees when this activity starts and stops.
     */
    @Override
    protected void onStart() {
      super.onStart();
      GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
  
    @Override
    protected void onStop() {
      super.onStop();
      GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

}
