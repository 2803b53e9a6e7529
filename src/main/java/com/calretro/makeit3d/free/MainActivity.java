/*
 * Builds a stereo picture from a left and a right photo across three pages of one layout. The
 * pages are a main page with a random talk line, a picker for the two photos, and an adjustment
 * page where native code applies offsets and an angle to the pair for preview. current_page
 * selects the page, and PageSelection shows it and recycles the bitmaps that page does not use.
 * Photos are decoded with EXIF rotation and power-of-two subsampling, at 800 pixels for preview
 * and 1280 for saving. Native image state is released on pause and reloaded on resume, and
 * SaveStereoImage writes the result on a worker thread.
 */
package com.calretro.makeit3d.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * All page state lives in fields shared by the UI thread and the save thread: the two picture
 * URIs, the bitmaps, the offsets and angle, and the output mode. The synchronized methods all lock
 * this activity, so they run one at a time.
 */
public class MainActivity extends Activity {
	
	/**
	 * Folder under the external storage root where SaveStereoImage writes its results and, in mode
	 * 3, its two temporary frame files.
	 */
	static final String STEREOFOLDER = "MakeIt3D";
	
	String mRootPath;
	
    /**
     * PageSelection leaves one of these three page roots VISIBLE and the other two GONE, and
     * onBackPressed tells which page is showing from that.
     */
    View Page_Main;
    View Page_SelGal;
    View Page_AdjPic;
    
    /**
     * Read in onCreate with a default of 0 and written as 100 by every onPause, so it reads 0 only
     * before the first saved pause; nothing in this class reads it after onCreate.
     */
    static int IsSharedPreferencesExist; //shared preference 변수
    
	/**
	 * changeTalk picks an index into this array independently of the string index, so any picture
	 * can appear with any talk line.
	 */
	private static final Integer[] talk_images = { 
		R.drawable.talk_00,		R.drawable.talk_01,		R.drawable.talk_02,		R.drawable.talk_03,		R.drawable.talk_04,		
		R.drawable.talk_05,		R.drawable.talk_06,		R.drawable.talk_07,		R.drawable.talk_08,		R.drawable.talk_09
	};
	
	/**
	 * Filled from the talk string array resource in onCreate; its length becomes ntalkstrings.
	 */
	private static String[] talk_strings;
	
	private static final boolean PRO_VERSION = false;
	
	/**
	 * Offsets in preview pixels, passed to opencv.adjustImages on every redraw; both are set to
	 * zero when the adjustment page opens and are multiplied by imageScale for the saved file.
	 */
	private int trans_x, trans_y;
	/**
	 * Accumulated angle passed with the offsets; the rotate buttons change it in steps of 1.0 or
	 * 0.1, and it is reset to 0 along with the offsets.
	 */
	private float angle; 
	
	/**
	 * 0 is the main page, 1 the picture selection page and 2 the adjustment page; PageSelection,
	 * onResume, onPause and onBackPressed all branch on this value.
	 */
	private int current_page;
	
    private TextView tv_talk;
    private ImageView iv_talk;
    private ImageView iv_gal_l;
    private ImageView iv_gal_r;
    private ImageView iv_adjust_img;
    
    private ImageView iv_arrow_ccw;
    private ImageView iv_arrow_cw;
    private ImageView iv_arrow_ccw_small;
    private ImageView iv_arrow_cw_small;
    private ImageView iv_setting;
    
    private ImageView iv_arrow_up;
    private ImageView iv_arrow_down;
    
    private ImageView iv_arrow_up_small;
    private ImageView iv_arrow_down_small;
    
    private Button btn_autoalign;
    
	private ImageView iv_arrow_left;
	private ImageView iv_arrow_right;
    
	private ImageView iv_arrow_left_small;
	private ImageView iv_arrow_right_small;
	private Button btn_confirm;
    
	/**
	 * Preview decoded from the bytes native code returns, shown on the adjustment page; it is
	 * replaced on each redraw and recycled when leaving that page or pausing on it.
	 */
	private Bitmap bitmap_drawimage;
	
	private int ntalkstrings;
	private int ntalkimages;
	private Random myRandom;
	
	/**
	 * Preview-size decodes of the left and right pictures shown on the selection page.
	 * ReadImagesToBeAdjusted and SaveStereoImage reuse these fields briefly and recycle them as
	 * soon as the pixels are handed to native code.
	 */
	private Bitmap bitmap1;
	private Bitmap bitmap2;
	/**
	 * Target longest side for the decode used in the saved file, set to 1280 in onCreate; every
	 * preview decode uses imageSizeToShow (800) instead.
	 */
	private int imageSizeToProcess;
	private int imageSizeToShow = 800;
	/**
	 * Sample factor that the left picture got at preview size. ReadImagesToBeAdjusted stores it,
	 * and SaveStereoImage uses it to convert preview offsets to the larger decode.
	 */
	private int imageScale_show;
	
	private int width_bitmap1;
	private int height_bitmap1;
	private int width_bitmap2;
	private int height_bitmap2;
	
    /**
     * Content URIs of the chosen pictures; the swap and confirm buttons do nothing unless both are
     * non-null.
     */
    private Uri image_URI_L = null;
    private Uri image_URI_R = null;
    
    /**
     * Output path of the latest save, read by the worker thread after SaveStereoImage returns to
     * open a viewer on it. In mode 3, mFilePathNameL and mFilePathNameR are frame files that
     * native code writes and that are deleted once the GIF is encoded.
     */
    private String mFilePathName; 
    private String mFilePathNameL;  //for animated gif
    private String mFilePathNameR;  //for animated gif
    
    /**
     * Output mode 0 to 6, picked in the settings dialog; mode 3 writes an animated GIF and every
     * other mode a .jpg name. Restored in onCreate, where 1 is the default, and stored in onPause.
     */
    static int Selected3DMode = 1; //저장된 값을 불러온다
    
    FileUtils fileUtils;
    /**
     * Native image holder that keeps the loaded left and right images between calls. They must be
     * set before adjustImages or saveStereoImage, and released before new ones are loaded.
     */
    private mycv opencv = new mycv();
    
    // The following line should be changed to include the correct property id.
    private static final String PROPERTY_ID = "UA-00000000-0";
    
	public static int GENERAL_TRACKER = 0;
	/**
  * Enum used to identify the tracker that needs to be used for tracking.
  */
 public enum TrackerName {
     APP_TRACKER,
     GLOBAL_TRACKER,
     ECOMMERCE_TRACKER,
 }

 /**
  * Filled lazily by getTracker, with at most one tracker for each TrackerName value.
  */
 HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
		//shared preference 불러오기
		SharedPreferences pref = getSharedPreferences("SaveState", Activity.MODE_PRIVATE);
		// Preferences are read before any page is built, from the same "SaveState" file that
		// onPause writes.
		IsSharedPreferencesExist = pref.getInt("IsSharedPreferencesExist", 0);
		Selected3DMode = pref.getInt("Selected3DMode", Selected3DMode); //저장된 값 불러오기. 디폴트 값은 Selected3DMode =1;
        
    	setContentView(R.layout.main);
    	
		getTracker(TrackerName.APP_TRACKER);
    	
    	Page_Main = findViewById(R.id.page_main);
    	Page_SelGal = findViewById(R.id.page_selgal);
    	Page_AdjPic = findViewById(R.id.page_adjpic);
    	

        // Every page size below is a fraction of the display size, after subtracting the banner
        // height and a status bar estimate.
        WindowManager window = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);

        Display display = window.getDefaultDisplay();
        DisplayMetrics metrics_display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics_display);
        float density = metrics_display.density;
        // The status bar height is estimated as 25 dp rather than measured; at density 3 that is
        // 75 pixels.
        int statusbarheight = (int)(25 * density);
        
        Point size = new Point();
        display.getSize(size);
        
        int window_width = size.x;
        int window_height = size.y;
    	
    	// On the first call no URI or bitmap is set yet, so PageSelection only sets the visibility
    	// of the three pages.
    	current_page = 0; //first page for main page:
    	PageSelection();
    	
            // Add a AdView to the view hierarchy and load an ad	
            MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");	
            // The banner is loaded once here and stays on screen for all three pages.
            AdView mAdView = (AdView) findViewById(R.id.adView);	
            AdRequest adRequest = new AdRequest.Builder().build();	
            mAdView.loadAd(adRequest);	
    	
            // The banner height is subtracted from every page height below so that the pages fit
            // beside the ad.
            int height_adView = AdSize.SMART_BANNER.getHeightInPixels(this);
        	imageSizeToProcess = 1280;
        		
        	//여기부터 메인 페이지
        	myRandom = new Random();
        	// Worked example: a 1080x1920 display at density 3 with a 150-pixel banner gives
        	// 1920-150-75-90 = 1605. The talk box then gets 369 pixels (0.23 of that) and each
        	// main button 240 (0.15 of that).
        	int height_main = window_height - height_adView - statusbarheight - ((int) (30 * density));
            talk_strings = getResources().getStringArray(R.array.talk);
        	
            ntalkstrings = talk_strings.length;
            ntalkimages = talk_images.length;
        	
            tv_talk = (TextView) findViewById(R.id.textView_Talk); 
            iv_talk = (ImageView) findViewById(R.id.imageView_Talk);  
            
        	RelativeLayout relative_main_icons = (RelativeLayout) findViewById(R.id.main_icons);
            
            LinearLayout linear_main_margin2 = (LinearLayout) findViewById(R.id.main_margin2);
            LinearLayout linear_main_margin3 = (LinearLayout) findViewById(R.id.main_margin3);
            LinearLayout linear_main_margin4 = (LinearLayout) findViewById(R.id.main_margin4);
            LinearLayout linear_main_margin5 = (LinearLayout) findViewById(R.id.main_margin5);
            
            LinearLayout linear_talk = (LinearLayout) findViewById(R.id.linear_Talk);
          
        	ImageView iv_icon_facebook = (ImageView) findViewById(R.id.iv_icon_facebook);
        	ImageView iv_icon_youtube = (ImageView) findViewById(R.id.iv_icon_youtube);
        	ImageView iv_icon_info = (ImageView) findViewById(R.id.iv_icon_info);
        	ImageView iv_icon_help = (ImageView) findViewById(R.id.iv_icon_help);
        	ImageView iv_icon_star = (ImageView) findViewById(R.id.iv_icon_star);
        	
        	Button btn_cam = (Button) findViewById(R.id.btn_main_cam);
        	Button btn_gal = (Button) findViewById(R.id.btn_main_gal);

        	ViewGroup.LayoutParams params_linear_talk = linear_talk.getLayoutParams();
        	
        	ViewGroup.LayoutParams params_main_icons = relative_main_icons.getLayoutParams();
        	
        	ViewGroup.LayoutParams params_main_margin2 = linear_main_margin2.getLayoutParams();
        	ViewGroup.LayoutParams params_main_margin3 = linear_main_margin3.getLayoutParams();
        	ViewGroup.LayoutParams params_main_margin4 = linear_main_margin4.getLayoutParams();
        	ViewGroup.LayoutParams params_main_margin5 = linear_main_margin5.getLayoutParams();
        	
        	ViewGroup.LayoutParams params_iv_talk = iv_talk.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_cam = btn_cam.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_gal = btn_gal.getLayoutParams();

        	params_linear_talk.height = (int)(0.23 * (double) height_main);
        	params_linear_talk.width = (int)(0.60 * (double) window_width);
        	
            params_main_margin2.height = (int)(0.06 * (double) height_main);
            params_main_margin2.width = (int)10;

            params_iv_talk.height = (int)(0.25 * (double) (double) height_main);
            params_iv_talk.width = (int)(0.6 * (double) window_width);

            params_main_margin3.height = (int)(0.06 * (double) height_main);
            params_main_margin3.width = (int)10;
            
            params_btn_cam.height = (int)(0.15 * (double) height_main);
            params_btn_cam.width = (int)(0.9 * (double) window_width);

            params_main_margin4.height = (int)(0.03 * (double) height_main);
            params_main_margin4.width = (int)10;            
            
            params_btn_gal.height = (int)(0.15 * (double) height_main);
            params_btn_gal.width = (int)(0.9 * (double) window_width);
        
            params_main_margin5.height = (int)(0.06 * (double) height_main);
            params_main_margin5.width = (int)10;    
            
            // The icon row gets the same 30 dp that was subtracted when computing height_main.
            params_main_icons.height = (int)(30 * density);
        	
            relative_main_icons.setLayoutParams(params_main_icons);
            linear_main_margin2.setLayoutParams(params_main_margin2);
            linear_main_margin3.setLayoutParams(params_main_margin3);
            linear_main_margin4.setLayoutParams(params_main_margin4);
            linear_main_margin5.setLayoutParams(params_main_margin5);
            linear_talk.setLayoutParams(params_linear_talk);
            iv_talk.setLayoutParams(params_iv_talk);
            btn_cam.setLayoutParams(params_btn_cam);
            btn_gal.setLayoutParams(params_btn_gal);

            iv_talk.setOnClickListener(mClickListener);
        	btn_cam.setOnClickListener(mClickListener);
        	btn_gal.setOnClickListener(mClickListener);
        	iv_icon_facebook.setOnClickListener(mClickListener);
        	iv_icon_youtube.setOnClickListener(mClickListener);
        	iv_icon_info.setOnClickListener(mClickListener);	
        	iv_icon_help.setOnClickListener(mClickListener);
        	iv_icon_star.setOnClickListener(mClickListener);
    	
        	// Needs myRandom, tv_talk and iv_talk, and both counts, all set above.
        	changeTalk(ntalkstrings, ntalkimages);

        	// Same formula as height_main, so the selection page has the same usable height as the
        	// main page.
        	int height_selgal = window_height - height_adView - statusbarheight - ((int) (30 * density));

        	iv_gal_l = (ImageView) findViewById(R.id.iv_gal_l);
        	iv_gal_r = (ImageView) findViewById(R.id.iv_gal_r);
            Button btn_gal_swap = (Button) findViewById(R.id.btn_gal_swap);
        	Button btn_gal_confirm = (Button) findViewById(R.id.btn_gal_confirm);
        	
        	TextView tv_leftpic = (TextView) findViewById(R.id.tv_leftpic);
        	TextView tv_rightpic = (TextView) findViewById(R.id.tv_rightpic);
        	
        	RelativeLayout linear_gal_mid = (RelativeLayout) findViewById(R.id.linear_gal_mid);
            LinearLayout glass_leg_l = (LinearLayout) findViewById(R.id.glass_leg_l);
            LinearLayout glass_leg_r = (LinearLayout) findViewById(R.id.glass_leg_r);
        	RelativeLayout glass_main = (RelativeLayout) findViewById(R.id.glass_main);
           
            LinearLayout linear_between_buttons = (LinearLayout) findViewById(R.id.linear_between_buttons); 
        	
        	ViewGroup.LayoutParams params_iv_gal_l = iv_gal_l.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_gal_r = iv_gal_r.getLayoutParams();
        	ViewGroup.LayoutParams params_tv_leftpic = tv_leftpic.getLayoutParams();
        	ViewGroup.LayoutParams params_tv_rightpic = tv_rightpic.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_gal_swap = btn_gal_swap.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_gal_confirm = btn_gal_confirm.getLayoutParams();
        	ViewGroup.LayoutParams params_linear_gal_mid = linear_gal_mid.getLayoutParams();
        	ViewGroup.LayoutParams params_glass_leg_l = glass_leg_l.getLayoutParams();
        	ViewGroup.LayoutParams params_glass_leg_r = glass_leg_r.getLayoutParams();
        	ViewGroup.LayoutParams params_glass_main = glass_main.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_buttons = linear_between_buttons.getLayoutParams();
        	
        	// Each picture takes 37.5 percent of the page, the middle strip 14 percent and each
        	// caption 5 percent; for a 1605-pixel page that is 601, 224 and 80 pixels.
        	params_iv_gal_l.height = (int)(0.375 * (double) height_selgal);
        	params_iv_gal_l.width = window_width;
        	params_iv_gal_r.height = (int)(0.375 * (double) height_selgal);
        	params_iv_gal_r.width = window_width;
        	
        	
        	params_linear_gal_mid.height = (int)(0.14 * (double) height_selgal);
        	params_linear_gal_mid.width = window_width;
        	
        	params_tv_leftpic.height = (int)(0.05 * (double) height_selgal);
        	params_tv_rightpic.height = (int)(0.05 * (double) height_selgal);
        	
        	int midheight = params_linear_gal_mid.height;
        	// The glass graphic is 85 percent of the display width. The two buttons are 40 percent
        	// of it and 80 percent of the strip height, and the spacer is 7 percent of it; the
        	// legs are 15 percent of the display width. At 1080 wide that gives 918, 367, 64 and
        	// 162 pixels.
        	int sizeglass = (int) (0.85 * (double) window_width);
        	
        	params_glass_main.height = midheight;
        	params_glass_main.width = sizeglass;
        	
        	params_btn_buttons.height = midheight;
        	params_btn_buttons.width = (int)(sizeglass * 0.07); 

        	params_btn_gal_swap.height = (int)(midheight * 0.8);
        	params_btn_gal_swap.width = (int)(sizeglass * 0.4); 

        	params_btn_gal_confirm.height = (int)(midheight * 0.8);
        	params_btn_gal_confirm.width = (int)(sizeglass * 0.4); 

        	params_glass_leg_l.height = (int)(midheight * 0.7);
        	params_glass_leg_l.width = (int)((double) window_width * 0.15); 
        	
        	params_glass_leg_r.height = (int)(midheight * 0.7);
        	params_glass_leg_r.width = (int)((double) window_width * 0.15); 
        	
        	iv_gal_l.setLayoutParams(params_iv_gal_l);
        	iv_gal_r.setLayoutParams(params_iv_gal_r);
        	tv_leftpic.setLayoutParams(params_tv_leftpic);
        	tv_rightpic.setLayoutParams(params_tv_rightpic);   
        	btn_gal_swap.setLayoutParams(params_btn_gal_swap);
        	btn_gal_confirm.setLayoutParams(params_btn_gal_confirm);
        	linear_gal_mid.setLayoutParams(params_linear_gal_mid);
        	glass_leg_l.setLayoutParams(params_glass_leg_l);
        	glass_leg_r.setLayoutParams(params_glass_leg_r);
        	glass_main.setLayoutParams(params_glass_main);
        	linear_between_buttons.setLayoutParams(params_btn_buttons);
        	
        	iv_gal_l.setImageResource(R.drawable.talk_touch_left);
        	iv_gal_r.setImageResource(R.drawable.talk_touch_right);
        	
        	iv_gal_l.setOnClickListener(mClickListener);
        	iv_gal_r.setOnClickListener(mClickListener);
        	btn_gal_swap.setOnClickListener(mClickListener);
        	btn_gal_confirm.setOnClickListener(mClickListener);        
        
        	LinearLayout linear_adjust_image = (LinearLayout) findViewById(R.id.linear_adjust_image);
        	
        	iv_arrow_cw = (ImageView) findViewById(R.id.iv_arrow_cw);
        	iv_arrow_ccw = (ImageView) findViewById(R.id.iv_arrow_ccw);
        	iv_arrow_cw_small = (ImageView) findViewById(R.id.iv_arrow_cw_small);
        	iv_arrow_ccw_small = (ImageView) findViewById(R.id.iv_arrow_ccw_small);
        	iv_arrow_up = (ImageView) findViewById(R.id.iv_arrow_up);
            iv_arrow_down = (ImageView) findViewById(R.id.iv_arrow_down);
            iv_arrow_left = (ImageView) findViewById(R.id.iv_arrow_left);
        	iv_arrow_right = (ImageView) findViewById(R.id.iv_arrow_right);
        	iv_adjust_img = (ImageView) findViewById(R.id.iv_adjust_img1);
        	
        	iv_arrow_up_small = (ImageView) findViewById(R.id.iv_arrow_up_small);
        	iv_arrow_down_small = (ImageView) findViewById(R.id.iv_arrow_down_small);
        	iv_arrow_left_small = (ImageView) findViewById(R.id.iv_arrow_left_small);
        	iv_arrow_right_small = (ImageView) findViewById(R.id.iv_arrow_right_small);
        	
        	iv_setting = (ImageView) findViewById(R.id.iv_setting);
        	
        	btn_autoalign = (Button) findViewById(R.id.btn_adjust_auto);
        	btn_confirm = (Button) findViewById(R.id.btn_adjust_confirm);
        	
        	ViewGroup.LayoutParams params_linear_adjust_image = linear_adjust_image.getLayoutParams();       	
        	ViewGroup.LayoutParams params_linear_picadj = Page_AdjPic.getLayoutParams();
        	
        	ViewGroup.LayoutParams params_iv_arrow_cw = iv_arrow_cw.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_arrow_ccw = iv_arrow_ccw.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_arrow_cw_small = iv_arrow_cw_small.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_arrow_ccw_small = iv_arrow_ccw_small.getLayoutParams();
        	
        	ViewGroup.LayoutParams params_iv_arrow_up = iv_arrow_up.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_arrow_down = iv_arrow_down.getLayoutParams();
		    ViewGroup.LayoutParams params_iv_arrow_left = iv_arrow_left.getLayoutParams();   
        	ViewGroup.LayoutParams params_iv_arrow_right = iv_arrow_right.getLayoutParams();
        	 
        	ViewGroup.LayoutParams params_iv_arrow_up_small = iv_arrow_up_small.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_arrow_down_small = iv_arrow_down_small.getLayoutParams();
		    ViewGroup.LayoutParams params_iv_arrow_left_small = iv_arrow_left_small.getLayoutParams();   
        	ViewGroup.LayoutParams params_iv_arrow_right_small = iv_arrow_right_small.getLayoutParams();
		    
        	ViewGroup.LayoutParams params_btn_confirm = btn_confirm.getLayoutParams();
        	ViewGroup.LayoutParams params_btn_autoalign = btn_autoalign.getLayoutParams();
        	ViewGroup.LayoutParams params_iv_setting = iv_setting.getLayoutParams();
        	
        	ViewGroup.LayoutParams param_iv_adjust_img = iv_adjust_img.getLayoutParams();
        	
        	// The adjustment page subtracts only 2 pixels besides the banner and status bar, not
        	// the 30 dp icon row used on the other pages.
        	int height_picadj = window_height - height_adView - statusbarheight - 2;
        	// The preview area keeps a 4:3 ratio to the display width, rounded to the nearest
        	// pixel: 1080 wide gives 810 tall.
        	int imageviewer_height = (int)( ((float) window_width * (float) 3 / (float) 4) + 0.5f);
        	// The height left below the preview, minus 35 dp, is split into four control rows. For
        	// a 1693-pixel page at density 3: (1693-810-105)/4 = 194.5, rounded to 195.
        	int arrow_height = (int) ( (((float) height_picadj - (float) imageviewer_height - (float) 35 * density) / (float) 4 )+ 0.5f) ;
        	// Four controls fit across a row after 15 dp of spacing: (1080-45)/4 = 258.75,
        	// truncated to 258.
        	int arrow_width = (int) (((float) window_width - (float) 15 * density) / (float) 4);
        	// The confirm and auto buttons share a row with the square settings icon, whose side
        	// is arrow_height: (1080-30-195)/2 = 427.5, truncated to 427.
        	int big_button_width = (int) (((float) window_width - (float) 10 * density - (float) arrow_height) / (float) 2 );
        	
        	params_linear_adjust_image.width = window_width;
        	params_linear_adjust_image.height = imageviewer_height;
        	
        	params_linear_picadj.width = window_width;
        	params_linear_picadj.height = height_picadj;
                	
        	params_iv_arrow_up.width = arrow_width;
        	params_iv_arrow_up.height = arrow_height;
        	
        	params_iv_arrow_down.width = arrow_width;
        	params_iv_arrow_down.height = arrow_height;
        	
           	params_iv_arrow_left.width = arrow_width;
        	params_iv_arrow_left.height = arrow_height;
        	
        	params_iv_arrow_right.width = arrow_width;
        	params_iv_arrow_right.height = arrow_height;
  
        	params_iv_arrow_up_small.width = arrow_width;
        	params_iv_arrow_up_small.height = arrow_height;
        	
        	params_iv_arrow_down_small.width = arrow_width;
        	params_iv_arrow_down_small.height = arrow_height;
        	
           	params_iv_arrow_left_small.width = arrow_width;
        	params_iv_arrow_left_small.height = arrow_height;
        	
        	params_iv_arrow_right_small.width = arrow_width;
        	params_iv_arrow_right_small.height = arrow_height;
        	
        	
        	params_iv_arrow_cw.width = arrow_width;
        	params_iv_arrow_cw.height = arrow_height;
        	
           	params_iv_arrow_ccw.width = arrow_width;
        	params_iv_arrow_ccw.height = arrow_height;
        	
        	params_iv_arrow_cw_small.width = arrow_width;
        	params_iv_arrow_cw_small.height = arrow_height;
        	
           	params_iv_arrow_ccw_small.width = arrow_width;
        	params_iv_arrow_ccw_small.height = arrow_height;
        	
       
        	params_btn_confirm.width = big_button_width;
        	params_btn_confirm.height = arrow_height;
        	
        	params_btn_autoalign.width = big_button_width;
        	params_btn_autoalign.height = arrow_height;
        	
        	params_iv_setting.width = arrow_height;
        	params_iv_setting.height = arrow_height;

        	param_iv_adjust_img.width = window_width;
        	param_iv_adjust_img.height = imageviewer_height;
        	
        	linear_adjust_image.setLayoutParams(params_linear_adjust_image);
        	
         	Page_AdjPic.setLayoutParams(params_linear_picadj);
        	
         	iv_arrow_cw.setLayoutParams(params_iv_arrow_cw);
         	iv_arrow_ccw.setLayoutParams(params_iv_arrow_ccw);
         	iv_arrow_cw_small.setLayoutParams(params_iv_arrow_cw_small);
         	iv_arrow_ccw_small.setLayoutParams(params_iv_arrow_ccw_small);
        	
         	iv_arrow_up.setLayoutParams(params_iv_arrow_up);
        	iv_arrow_down.setLayoutParams(params_iv_arrow_down);
          	iv_arrow_left.setLayoutParams(params_iv_arrow_left);
        	iv_arrow_right.setLayoutParams(params_iv_arrow_right);
         	 
        	iv_arrow_up_small.setLayoutParams(params_iv_arrow_up_small);
        	iv_arrow_down_small.setLayoutParams(params_iv_arrow_down_small);
          	iv_arrow_left_small.setLayoutParams(params_iv_arrow_left_small);
        	iv_arrow_right_small.setLayoutParams(params_iv_arrow_right_small);
        	
         	btn_confirm.setLayoutParams(params_btn_confirm);
         	btn_autoalign.setLayoutParams(params_btn_autoalign);
         	
         	iv_setting.setLayoutParams(params_iv_setting);
         	
         	iv_adjust_img.setLayoutParams(param_iv_adjust_img);         
        	
        	iv_setting.setOnClickListener(mClickListener); 
        	iv_arrow_up.setOnClickListener(mClickListener);
        	iv_arrow_down.setOnClickListener(mClickListener);
        	iv_arrow_left.setOnClickListener(mClickListener);
        	iv_arrow_right.setOnClickListener(mClickListener);
        	iv_arrow_up_small.setOnClickListener(mClickListener);
        	iv_arrow_down_small.setOnClickListener(mClickListener);
        	iv_arrow_left_small.setOnClickListener(mClickListener);
        	iv_arrow_right_small.setOnClickListener(mClickListener);
        	btn_confirm.setOnClickListener(mClickListener);    
        	btn_autoalign.setOnClickListener(mClickListener);  
        	
        	iv_arrow_cw.setOnClickListener(mClickListener);
        	iv_arrow_ccw.setOnClickListener(mClickListener);
        	iv_arrow_cw_small.setOnClickListener(mClickListener);
        	iv_arrow_ccw_small.setOnClickListener(mClickListener);    
     }
    
    /**
     * The mode is saved on every pause. Only on the adjustment page are native images and the
     * preview freed, and onResume reloads them for that page.
     */
    @Override
    protected synchronized void onPause() 
	{
    	super.onPause();
        SharedPreferences pref = getSharedPreferences("SaveState", Activity.MODE_PRIVATE);  // 현재 액티비티의 SharedPreferences를 얻어옴 
        SharedPreferences.Editor edit = pref.edit(); // SharedPreferences 를 수정하기 위해 Editor를 참조변수로 둠

        edit.putInt("Selected3DMode", Selected3DMode);  // 변수의 값을 Editor 객체에 넣음
         edit.putInt("IsSharedPreferencesExist", 100);  // 변수의 값을 Editor 객체에 넣음
        edit.apply(); // 데이터 저장
        
    	switch (current_page) {
		case 2: //picture adjustment
			//메모리 해제
	        opencv.releaseImages();
	        //해제 끝
	        
	        //bitmap 해제
	        if ( bitmap_drawimage != null ) {
	        	// The view is cleared before the recycle so that it never draws a recycled bitmap.
	        	iv_adjust_img.setImageDrawable(null);
	        	bitmap_drawimage.recycle();
	        	bitmap_drawimage = null;
	        }	           
			
            break;
        }
}

    /**
     * Page 0 gets a new talk line. Page 2 reloads both pictures into native code, because onPause
     * freed them, gives the controls back after a confirm, and redraws with the offsets and angle
     * it kept.
     */
    @Override
    protected void onResume() 
    {
    	super.onResume();
        
    	switch (current_page) {
    	case 0: //MainPage
			changeTalk(ntalkstrings, ntalkimages);
			break;
		case 2: //picture adjustment
			ReadImagesToBeAdjusted(); //image 로드
			Enable_All_Buttons();
			DrawAdjustedImage(); //adjust 시작
			break;
		}

    }
    
    /**
     * Native images are freed whatever page is showing.
     */
    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        //opencv release the loaded images!
        opencv.releaseImages();
    }
    
    /**
     * Applies current_page. Each branch recycles the bitmaps the target page does not show,
     * clearing their views first, then sets the visibility of the three pages. Page 1 re-decodes
     * any chosen pictures through setImageView_L and setImageView_R, which recycle the old bitmaps
     * themselves. A value outside 0 to 2 changes nothing.
     */
    private void PageSelection()
    {
    	switch (current_page)
    	{
    	case 0: //MainPage
    		// The main page shows no pictures, so both previews and the adjustment bitmap are
    		// freed; the URIs are kept.
    		if (image_URI_L != null) 
    			iv_gal_l.setImageDrawable(null);
    		if (bitmap1 != null) {
               	bitmap1.recycle();
    			bitmap1 = null;
         	}
    		if (image_URI_R != null) 
    			iv_gal_r.setImageDrawable(null);	
       		if (bitmap2 != null) {
               	bitmap2.recycle();
    			bitmap2 = null;
         	}   	        	
       		if (bitmap_drawimage != null) {
         		iv_adjust_img.setImageDrawable(null);
        		bitmap_drawimage.recycle();
        		bitmap_drawimage = null;
       		}

    		Page_Main.setVisibility(View.VISIBLE);
    		Page_SelGal.setVisibility(View.GONE);
    		Page_AdjPic.setVisibility(View.GONE);
    		break;
    	case 1: //Select Gallary Page
    		if (image_URI_L != null) 
    			setImageView_L();
    		if (image_URI_R != null) 
    			setImageView_R();
    		if (bitmap_drawimage != null) {
         		iv_adjust_img.setImageDrawable(null);
        		bitmap_drawimage.recycle();
        		bitmap_drawimage = null;
       		}

    		Page_Main.setVisibility(View.GONE);
    		Page_SelGal.setVisibility(View.VISIBLE);
    		Page_AdjPic.setVisibility(View.GONE);    		
    		break;
    		
    	// The adjustment page draws only bitmap_drawimage, so the selection previews are freed;
    	// ReadImagesToBeAdjusted decodes its own copies.
    	case 2: //Adjust Picture Page
    		if (image_URI_L != null) 
    			iv_gal_l.setImageDrawable(null);
    		if (bitmap1 != null) {
               	bitmap1.recycle();
    			bitmap1 = null;
         	}
    		if (image_URI_R != null) 
    			iv_gal_r.setImageDrawable(null);	
       		if (bitmap2 != null) {
               	bitmap2.recycle();
    			bitmap2 = null;
         	}
    		Page_Main.setVisibility(View.GONE);
    		Page_SelGal.setVisibility(View.GONE);
    		Page_AdjPic.setVisibility(View.VISIBLE);
    		break;
    	}   

    }
    
    @Override
    public void onBackPressed() 
    { 
    	// A GONE view reports no focusable content, so this chain finds the page that
    	// PageSelection left visible, provided that page holds a focusable child. If no branch
    	// matches, the default Back behaviour runs.
    	if( Page_Main.hasFocusable())
        {
    		finish();
        }
        else if( Page_SelGal.hasFocusable())
        {
        	current_page = 0;
        	PageSelection();
			changeTalk(ntalkstrings, ntalkimages);
        	return;
        }
        else if( Page_AdjPic.hasFocusable())
        {
            // Leaving the adjustment page frees the native images and re-enables the controls in
            // case a save had disabled them; page 1 then decodes its previews again.
            opencv.releaseImages();
        	Enable_All_Buttons();
        	current_page = 1;
        	PageSelection();
        	return;
        }
    	super.onBackPressed();
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelled or failed results are ignored, so earlier picks stay as they were.
    	if(resultCode == RESULT_OK)     {
         // Code 1 comes from the left gallery pick, 2 from the right one and 1001 from the camera
         // activity.
         if (requestCode == 1)   {
        	 
        	try {
        		image_URI_L = data.getData();
				setImageView_L();
				
			} catch (Exception e) {
				e.printStackTrace();
				// A picture that can't be shown is not kept, and the view, whose old bitmap is
				// recycled, shows the hint again.
				image_URI_L = null;
				iv_gal_l.setImageResource(R.drawable.talk_touch_left);
			}
				    	
         }
         else if (requestCode == 2)  {
        	 try {
        		image_URI_R = data.getData();
 				setImageView_R();        		
 			} catch (Exception e) {
 				e.printStackTrace();
 				image_URI_R = null;
 				iv_gal_r.setImageResource(R.drawable.talk_touch_right);
 			} 
         }
         else if(requestCode == 1001)    {
        	// The camera result carries the left picture as the intent data and the right one as
        	// the "right_pic" string extra; both replace the current pair.
        	image_URI_L = data.getData();
            image_URI_R = Uri.parse(data.getStringExtra("right_pic"));
            // With both URIs the selection page opens with the new pair; otherwise the main page
            // is shown.
            if ( (image_URI_L != null) && (image_URI_R != null) ) 
            {
            	current_page = 1;
        		PageSelection();		
				setImageView_L();
                setImageView_R();
            }
            else
            {
            	current_page = 0;
        		PageSelection();	
            }  	
         }
     }
    }    
    
    /**
     * returns the path of the image referenced by uri
     * @param context the context of the application
     * @param uri  the Uri referencing the file 
     * @return the file path of the image
     */
    private String getRealPathFromUri(Context context, Uri uri)
    {
    	// Every decode helper takes a file path, so each chosen URI is turned into a path here
    	// before decoding.
    	return FileUtils.getPath(context, uri);
    }   
    
    /**
     * Once image_width exceeds desired_width, returns the smallest power of two p, at least 2,
     * with p*desired_width >= image_width; otherwise returns 1. Example, 800 and 3000: at i=0, 800
     * < 3000 but 1600 < 3000; at i=1, 1600 < 3000 and 3200 >= 3000, so the result is 4 and 3000/4
     * = 750 fits. A zero or negative width returns 1.
     */
    private int getSampleSize(int desired_width, int image_width)
    {
		int SampleSize = 1;
		
		if (desired_width < image_width)
		{
			// Only factors up to 2^10 are tried; an image more than 1024 times the target keeps a
			// factor of 1.
			for (int i = 0; i < 10; i++)
			{
				if ( ((int) Math.pow(2, i) * desired_width) < image_width)
				{
					if (((int) Math.pow(2, (i+1)) * desired_width) >= image_width)
					{
						SampleSize = (int) Math.pow(2, (i+1));
						
						// Pushing i past the bound stops the loop at the first match, so the
						// smallest factor that fits is kept.
						i = 1000;
					}
				}
				
			}
		}
    	
    	return SampleSize;
    }
    
    /**
     * Decodes only the header bounds, so no pixel memory is allocated. Returns the longer side as
     * stored, before EXIF rotation, which a rotation does not change. An unreadable file leaves
     * the sizes at -1 and an exception gives 0; getSampleSize turns either into a factor of 1.
     */
    public static int getBitmapMaxLength(String fileName) 
	{
	    try
	    {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;

	        BitmapFactory.decodeFile(fileName, options);
	        
	        int height = options.outHeight;
	        int width = options.outWidth;

	        return (height > width) ? height : width;
	    }
	    catch(Exception e){
	        return 0;
	    }
	}
    
    /** 
     * change discription on random base 
     * @param nTalkStrings Number of Strings
     * @param nTalkImages Number of Images
     */
    private void changeTalk(int nTalkStrings, int nTalkImages)
    {
    	// set ImageView 
    	int rand = myRandom.nextInt();
    	// Negative draws are flipped so the modulo gives a valid index; for example -23 with 10
    	// pictures gives index 3.
    	if(rand < 0 ) 	rand *= -1;
    	int talk_img_index = rand % nTalkImages;
    	
    	// set TextView 
    	rand = myRandom.nextInt();
    	if(rand < 0 ) 	rand *= -1;
    	int talk_str_index = rand % nTalkStrings;
    	
    	// Both indexes are in range because the counts passed in are the array lengths stored in
    	// onCreate.
    	tv_talk.setText(talk_strings[talk_str_index]);
    	iv_talk.setImageResource(talk_images[talk_img_index]);   	
    }
    
    
   	/**
   	 * set the image of Left-side ImageView 
   	 */
   	private void setImageView_L() {
   		
   		// Decodes the left picture at preview size with EXIF rotation and shows it.
   		// GetRotatedBitmap throws when the file cannot be decoded, and onActivityResult catches
   		// that.
   		if (bitmap1 != null) {
           	bitmap1.recycle();
			bitmap1 = null;
     	}

	
		String filename = getRealPathFromUri(getApplicationContext(), image_URI_L);
		bitmap1 = GetRotatedBitmap(filename, imageSizeToShow); //use smaller size to show
		iv_gal_l.setImageBitmap(bitmap1);
		
   	}
   	
   	/*
   	 * set the image of Right-side ImageView 
   	 */
   	private void setImageView_R() {
   		// Same as setImageView_L, for the right picture and view.
   		if (bitmap2 != null) {
           	bitmap2.recycle();
    		bitmap2 = null;
     	}
	
		String filename = getRealPathFromUri(getApplicationContext(), image_URI_R);
		bitmap2 = GetRotatedBitmap(filename, imageSizeToShow); //use smaller size to show
		iv_gal_r.setImageBitmap(bitmap2);
   	}

    //특정 Bitmap Image를 입력된 값으로 Infamation을 맞추어 rotation 시키고, Scale을 맞추어서 돌려준다.  
	private Bitmap GetRotatedBitmap(String bitmap_filepath, int maxResolution)
	{    
		// Reads the EXIF orientation to build a rotation, decodes with the getSampleSize factor
		// for the stored longest side, then makes a filtered, rotated copy. Only the 90, 180 and
		// 270 tags rotate; any other tag, or unreadable EXIF, leaves the picture upright as
		// stored. Example: a 4000x3000 photo tagged 90 with maxResolution 800 decodes at factor 8
		// to 500x375 and comes back as 375x500. A null decode makes the createBitmap call throw.
		int orientation;
		Matrix matrix = new Matrix();	

		try {
			ExifInterface exif = new ExifInterface(bitmap_filepath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) { 
				matrix.postRotate(90);	
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) { 
				matrix.postRotate(180);	 
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);	
			}
			else {
				matrix.postRotate(0);	
			}
		}
		catch (Exception e)
		{
			matrix.postRotate(0);	
		}
		 
		BitmapFactory.Options bitOption=new BitmapFactory.Options();
		bitOption.inSampleSize = getSampleSize(maxResolution, getBitmapMaxLength(bitmap_filepath));

		Bitmap myBitmap = BitmapFactory.decodeFile(bitmap_filepath, bitOption);
		Bitmap retBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true); 
		return retBitmap;
	} 

	/**
	 * Assembles four bytes least significant first, masking each one to 0-255 so sign extension
	 * cannot reach the higher bits; {0x20, 0x03, 0, 0} gives 800.
	 */
	private int ByteArray2Int(byte[] bytes) {
		return ((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | ((bytes[0] & 0xFF) << 0);
	}

	/**
	 * The platform decoders are tried first. Only if they return null are the bytes read as an
	 * uncompressed 24-bit BMP by the steps below.
	 */
	private Bitmap decodeByteArray(byte[] data, int length) {
		
		Bitmap tempBitmap1 = null;
		
		tempBitmap1 = BitmapFactory.decodeByteArray(data, 0, length);

		if (tempBitmap1 == null) {	// failed : loading data as bmp format   
			
			// Width and height are the little-endian 32-bit fields at byte offsets 18 and 22 of
			// the BMP header.
			byte[] tempByte1 = new byte[4];
			byte[] tempByte2 = new byte[4];
			
			int i = 0;
			for (i = 0; i < 4; i++) {
				tempByte1[i] = data[i + 18];
				tempByte2[i] = data[i + 22];
			}
			
			int width = ByteArray2Int(tempByte1);
			int height = ByteArray2Int(tempByte2);
			
			int nPixels = width * height;
			int pixelData[] = new int[nPixels];
			
			// Pixels start at offset 54, three bytes each in blue, green, red order, packed into
			// ARGB with full alpha; rows are taken as exactly width*3 bytes. For example, bytes
			// 10, 20, 30 become 0xFF1E140A.
			for (i = 0; i < nPixels; i++) {
				pixelData[i] = (255 << 24) | ((data[i*3 + 54 + 2] & 0xFF) << 16) | ((data[i*3 + 54 + 1] & 0xFF) << 8) | ((data[i*3 + 54] & 0xFF) << 0);	
			}			
			
			Bitmap tempBitmap2;
			tempBitmap2 = Bitmap.createBitmap(pixelData, width, height, Bitmap.Config.ARGB_8888);
			
			if (tempBitmap2 != null) {
				// BMP rows are stored bottom to top, so scaling y by -1 puts the first stored row
				// at the bottom; the unflipped copy is then recycled.
				Matrix matrix = new Matrix();
	        	matrix.postScale(1, -1);
	         			
	        	tempBitmap1 = Bitmap.createBitmap(tempBitmap2, 0, 0, tempBitmap2.getWidth(), tempBitmap2.getHeight(), matrix, true);	
	        	tempBitmap2.recycle();	
			}
			
		}
		
		return tempBitmap1;
	}
	
    /**
     * Native code applies the current offsets and angle and returns encoded image bytes, which are
     * decoded and put in the preview. Both pictures must already be loaded by
     * ReadImagesToBeAdjusted; a failed decode only writes a debug log.
     */
    private void DrawAdjustedImage() {
		
		//이미지를 조정한다.
		opencv.adjustImages(trans_x, trans_y, angle);	
		
		byte[] imageData = opencv.getAdjustedImage();
	    // The old preview is freed before the new one is decoded, so two full previews are never
	    // held at once.
	    if (bitmap_drawimage != null) {
        	bitmap_drawimage.recycle();
        	bitmap_drawimage = null;
		}
	    
	    bitmap_drawimage = decodeByteArray(imageData, imageData.length);

	    if (bitmap_drawimage != null) {
			Log.d("TEST", "decodeByteArray returns Bitmap");
	        iv_adjust_img.setImageBitmap(bitmap_drawimage);
		} else {
			Log.d("TEST", "decodeByteArray returns null");
		}
	}
    
  //좌우 image를 읽어서 opencv에 전달한다.
    private synchronized void ReadImagesToBeAdjusted() {   
    	
 		// For each side, decodes a preview-size bitmap, copies its pixels into an int array and
 		// hands them to native code. Each bitmap is recycled right away, so only one picture's
 		// pixels are held in Java at a time. Runs on the UI thread from confirm, resume and a
 		// failed save.
 		opencv.releaseImages(); //메모리 해제
    	
		// LeftSide ImageView Image 선정
        int MaxImageLength = getBitmapMaxLength(getRealPathFromUri(getApplicationContext(), image_URI_L));
        // Only the left picture sets imageScale_show; a 4000-pixel picture gives 8 here.
        imageScale_show = getSampleSize(imageSizeToShow, MaxImageLength);
       			       
    	//Left Base Image Borad Process
    	if (bitmap1 != null) {
           	bitmap1.recycle();
			bitmap1 = null;
     	}

    	bitmap1 = GetRotatedBitmap(getRealPathFromUri(getApplicationContext(), image_URI_L), imageSizeToShow);
    	
		height_bitmap1 = bitmap1.getHeight();
		width_bitmap1 = bitmap1.getWidth();
	
		// The array holds width*height ARGB ints with a stride of width; a 500x375 preview needs
		// 187,500 of them.
		int[] pixels1 = new int[width_bitmap1 * height_bitmap1];
			
		bitmap1.getPixels(pixels1, 0, width_bitmap1, 0, 0, width_bitmap1, height_bitmap1);
		opencv.setSourceImageLred(pixels1, width_bitmap1, height_bitmap1); //opencv에 전처리를 위하여 Image를 전달한다.	
		
		//memory release 
		bitmap1.recycle();
		bitmap1 = null;
    	
		//Right Registered Image Border Process
		if (bitmap2 != null) {
        	bitmap2.recycle();
     		bitmap2 = null;
    	}

		// Same steps for the right picture, which goes to setSourceImageR.
		bitmap2 = GetRotatedBitmap(getRealPathFromUri(getApplicationContext(), image_URI_R), imageSizeToShow);
		height_bitmap2 = bitmap2.getHeight();
		width_bitmap2 = bitmap2.getWidth();		
	
		int[] pixels2 = new int[width_bitmap2 * height_bitmap2];   
				
		bitmap2.getPixels(pixels2, 0, width_bitmap2, 0, 0, width_bitmap2, height_bitmap2);
		opencv.setSourceImageR(pixels2, width_bitmap2, height_bitmap2); //opencv에 전처리를 위하여 Image를 전달한다.	
		
		//memory release 
		bitmap2.recycle();
		bitmap2 = null;												
    }  
    
    /**
     * Runs on the worker thread started by the confirm button. It re-decodes both pictures at
     * imageSizeToProcess and has native code write the stereo file under MakeIt3D on external
     * storage. It holds the activity's lock, so onPause, onDestroy and the reload on resume wait
     * for it instead of releasing the images that it works on.
     */
    private synchronized void SaveStereoImage() {
        
    	//Generating file name    	
    	mRootPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + STEREOFOLDER;
		// The path is built from the external storage root, and mkdirs also creates any missing
		// parent folders.
		File dir = new File(mRootPath);
		if(!dir.exists() ) //폴더가 없으면 새로 만든다. 
		{
			// If the folder cannot be created, nothing is saved and the caller is told, so it
			// opens no viewer.
			if(!dir.mkdirs() ) throw new IllegalStateException("Cannot create " + mRootPath);
		}

		//파일명 설정
		Calendar calendar = Calendar.getInstance();
		
		// Mode 3 gets a .gif name plus two frame paths for native code to write. Every other mode
		// gets a .jpg name and leaves the frame paths as they were.
		if (Selected3DMode == 3) //save GIF file
		{
			// The name holds a four-digit year, then month, day, hour, minute and second,
			// zero-padded to two digits; Calendar counts months from 0, hence the +1. Two saves in
			// the same second produce the same name.
			String FileName =String.format(Locale.getDefault(), "M3Ds-%04d-%02d-%02d-%02d-%02d-%02d.gif", 
			calendar.get(Calendar.YEAR),
			(calendar.get(Calendar.MONTH) + 1),
			calendar.get(Calendar.DATE),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND));
			
			mFilePathName = mRootPath + "/" + FileName;
			mFilePathNameL = mRootPath + "/" + "MAKEIT3D_TEMP_L.jpg";
			mFilePathNameR = mRootPath + "/" + "MAKEIT3D_TEMP_R.jpg";
		}
		else //save general stereo image file (jpg)
		{
			String FileName =String.format(Locale.getDefault(), "M3Ds-%04d-%02d-%02d-%02d-%02d-%02d.jpg", 
			calendar.get(Calendar.YEAR),
			(calendar.get(Calendar.MONTH) + 1),
			calendar.get(Calendar.DATE),
			calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE),
			calendar.get(Calendar.SECOND));
		
			mFilePathName = mRootPath + "/" + FileName;
		}
		
		//저장할 파일을 불러온다.
		File file = new File(mFilePathName);

		try {
			// When a file of that name already exists nothing is written, and the caller still
			// opens the existing file.
			if (file.exists() == false) { //File이 존재하지 않는 경우에만 진행한다.
                       		                     
				//IMAGE CROP SCALE 설정: 작게 만든 프로그램으로 Image를 확인한 후에는, 최대 사용 resolution(imageSizeToProcess)에서 실제 결과를 만들어 낸다. 
				int MaxImageLength = getBitmapMaxLength(getRealPathFromUri(getApplicationContext(), image_URI_L));
				// Converts preview offsets to the larger decode. With a 4000-pixel picture the
				// preview used factor 8 and this decode factor 4, so imageScale is 2 and a
				// 10-pixel shift becomes 20. The quotient is truncated, so equal factors give 1.
				int imageScale_proc = getSampleSize(imageSizeToProcess, MaxImageLength);
				
				//transX => transX * imageScale_show/imageScale_proc
				int imageScale = (int) ((float) imageScale_show / (float) imageScale_proc);
				
				//이전 mycv 메모리 공간에 남아있는 opencv image 데이터를 지우는 함수
				opencv.releaseImages();

				//맨처음 set source L 함수를 실행시킴
		    	
				//Left Base Image Borad Process
		    	if (bitmap1 != null) {
		           	bitmap1.recycle();
					bitmap1 = null;
		     	}

		    	// The full-size decodes replace the preview images in native code, which is why a
		    	// failed save reloads the previews and a successful one relies on onResume to do
		    	// so.
		    	bitmap1 = GetRotatedBitmap(getRealPathFromUri(getApplicationContext(), image_URI_L), imageSizeToProcess);

				height_bitmap1 = bitmap1.getHeight();
				width_bitmap1 = bitmap1.getWidth();				
				int[] pixels1 = new int[width_bitmap1 * height_bitmap1];									
				bitmap1.getPixels(pixels1, 0, width_bitmap1, 0, 0, width_bitmap1, height_bitmap1);
				// A false result only posts a toast, on the UI thread where toasts must be shown,
				// and the save continues.
				if ( !opencv.setSourceImageL(pixels1, width_bitmap1, height_bitmap1) ) //opencv에 전처리를 위하여 Image를 전달한다.	
				{
					// failed from loading data
					runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.left_picture_load_fail, Toast.LENGTH_SHORT).show());
				}

				//Resource clean
				bitmap1.recycle();
				bitmap1 = null;

				
				//Right Registered Image Border
		    	if (bitmap2 != null) {
		           	bitmap2.recycle();
					bitmap2 = null;
		     	}

		    	bitmap2 = GetRotatedBitmap(getRealPathFromUri(getApplicationContext(), image_URI_R), imageSizeToProcess);
				
				height_bitmap2 = bitmap2.getHeight();
				width_bitmap2 = bitmap2.getWidth();		
				
				int[] pixels2 = new int[width_bitmap2 * height_bitmap2];
											
				bitmap2.getPixels(pixels2, 0, width_bitmap2, 0, 0, width_bitmap2, height_bitmap2);
				
				// The right picture receives the scaled offsets when it is loaded, and
				// saveStereoImage receives them again along with the angle and the mode.
				if ( !opencv.setSourceImageRforStereo(pixels2, width_bitmap2, height_bitmap2, trans_x * imageScale, trans_y * imageScale) ) //opencv에 전처리를 위하여 Image를 전달한다.
				{
					// failed from loading data
					runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.right_picture_load_fail, Toast.LENGTH_SHORT).show());
				}
				
				//Resource clean
				bitmap2.recycle();
				bitmap2 = null;												
				
				//여기서 stereoImage를 저장한다.
				opencv.saveStereoImage(mFilePathName, trans_x * imageScale, trans_y * imageScale, angle, Selected3DMode, mFilePathNameL, mFilePathNameR); 
				
				if (Selected3DMode == 3) //save GIF file
				{
					Bitmap bitmap_L2;
					Bitmap bitmap_R2;
			    	String filename_L2 = mFilePathNameL;
			    	String filename_R2 = mFilePathNameR;			
				
					// The two frame files written by native code are decoded again at the
					// processing size and encoded as a two-frame GIF over the .gif path, left
					// frame first.
					bitmap_L2 = GetRotatedBitmap(filename_L2, imageSizeToProcess); 
					bitmap_R2 = GetRotatedBitmap(filename_R2, imageSizeToProcess); 
					
					//use GIF Encoder
					if ( (bitmap_L2 != null) && ( bitmap_R2 != null) ) {
						
						AnimatedGifEncoder AniGIF = new AnimatedGifEncoder();
						// start opens the output path, the frames are added in order, and finish
						// completes the file.
						AniGIF.start(mFilePathName); 
						AniGIF.setDelay(150);
						AniGIF.setRepeat(0);

						//left side add
						AniGIF.addFrame(bitmap_L2);
						//right side add
						AniGIF.addFrame(bitmap_R2);
						AniGIF.finish();
						
						//delete used left and right images from the storage
						if (!new File(mFilePathNameL).delete()) {
							// A failed delete is only logged; the GIF has already been written.
							Log.d("TEST", "mFilePathNameL delete returns null");
						}
						if (!new File(mFilePathNameR).delete()) {
							Log.d("TEST", "mFilePathNameR delete returns null");
						}
						
						bitmap_L2.recycle();
						bitmap_R2.recycle();
						
					} else {
						// failed from loading data
						String ErrorMessage;
						ErrorMessage = String.format("[GIF]\n%s\n%s", getString(R.string.left_picture_load_fail), getString(R.string.right_picture_load_fail));
						runOnUiThread(() -> Toast.makeText(MainActivity.this, ErrorMessage, Toast.LENGTH_LONG).show());
					}
				}
				
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The caller closes the dialog and opens no viewer.
			throw new RuntimeException(e);
		}    
		
    }

        
    /**
     * Called before a save starts, so the offsets, angle and mode cannot change while the worker
     * thread reads them.
     */
    private void Disable_All_Buttons() {
    	iv_arrow_cw.setEnabled(false);
    	iv_arrow_ccw.setEnabled(false);
    	iv_arrow_cw_small.setEnabled(false);
    	iv_arrow_ccw_small.setEnabled(false);
    	iv_arrow_up.setEnabled(false);
    	iv_arrow_down.setEnabled(false);
    	
    	iv_arrow_up_small.setEnabled(false);
    	iv_arrow_down_small.setEnabled(false);
    	
    	btn_autoalign.setEnabled(false);
    	
    	iv_arrow_left.setEnabled(false);
    	iv_arrow_right.setEnabled(false);
    		
    	iv_arrow_left_small.setEnabled(false);
    	iv_arrow_right_small.setEnabled(false);

    	btn_confirm.setEnabled(false);
    	iv_setting.setEnabled(false);
    }
    
    /**
     * Mirrors Disable_All_Buttons. Called on resume, when Back leaves the adjustment page and
     * after a failed save.
     */
    private void Enable_All_Buttons() {
    	iv_arrow_cw.setEnabled(true);
    	iv_arrow_ccw.setEnabled(true);
    	iv_arrow_cw_small.setEnabled(true);
    	iv_arrow_ccw_small.setEnabled(true);
    	iv_arrow_up.setEnabled(true);
    	iv_arrow_down.setEnabled(true);
    	
    	iv_arrow_left.setEnabled(true);
    	iv_arrow_right.setEnabled(true);
    		
    	iv_arrow_up_small.setEnabled(true);
    	iv_arrow_down_small.setEnabled(true);
    	iv_arrow_left_small.setEnabled(true);
    	iv_arrow_right_small.setEnabled(true);

    	btn_confirm.setEnabled(true);
    	
    	btn_autoalign.setEnabled(true);
    	iv_setting.setEnabled(true);
    }
    
    /**
     * One listener serves all three pages and dispatches on the view id. Every branch runs on the
     * UI thread, except the save, which it hands to a new thread.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() 
    {
	 	@Override
	 	public void onClick(View v) 
	 	{
	 		switch(v.getId()) 
	 		{
	 			case R.id.iv_icon_info:
	 			{
	 		 		// The about dialog has no title and closes on Back or on a touch outside it.
	 		 		// The privacy text is HTML, so LinkMovementMethod is needed to make its link
	 		 		// clickable.
	 		 		Dialog dialog_about = new Dialog(MainActivity.this);
	 		    	dialog_about.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 		    	dialog_about.setContentView(R.layout.about);
	 				dialog_about.setCancelable(true);
	     				dialog_about.setCanceledOnTouchOutside(true);

			    	TextView tv_privacy = (TextView)dialog_about.findViewById(R.id.tv_privacy);
			    	
			    	String linkText = "<a href='http://app.example/privacy/'>Privacy Policy</a>";
			    	tv_privacy.setText(Html.fromHtml(linkText));
			    	tv_privacy.setMovementMethod(LinkMovementMethod.getInstance());	    
			    	
			    	ImageView iv_email = (ImageView) dialog_about.findViewById(R.id.iv_email);
			    	iv_email.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
					        //* Show dialog
					        CharSequence[] items = { 
					        		getString(R.string.email_bugreport), 
					        		getString(R.string.email_newfeature), 
					        		getString(R.string.email_others)
					        };
					        // This array matches items by index: the chooser shows the plain
					        // labels, and the chosen index picks the same label with the app name
					        // appended, in the form "label: app name".
					        CharSequence[] itmes_with_appname = {
					        		String.format("%s: %s", getString(R.string.email_bugreport), getString(R.string.app_name)), 
					        		String.format("%s: %s", getString(R.string.email_newfeature), getString(R.string.app_name)), 
					        		String.format("%s: %s", getString(R.string.email_others), getString(R.string.app_name))
					        };
					        
					        new AlertDialog.Builder(MainActivity.this)
					        .setTitle(R.string.email_subject)
					        .setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// A send intent with a one-address array and the chosen
									// subject.
									Intent intent_email = new Intent(Intent.ACTION_SEND);
									intent_email.setType("text/email");
									intent_email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
									intent_email.putExtra(Intent.EXTRA_SUBJECT, itmes_with_appname[which]);
									startActivity(intent_email);
								}
							})
					        .show();
						}
					});
				    
	 		    	dialog_about.show();
	 		    	break;
	 			}
	 			case R.id.iv_icon_facebook:
	 				// The app-scheme link is tried first; startActivity throws when no app handles
	 				// it, and the catch opens the web address instead.
	 				try {
	 					Intent intent_facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
		 				startActivity(intent_facebook);
	 				} catch (Exception e) {
		 				Intent intent_facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.facebook.com/exampleapp"));
		 				startActivity(intent_facebook);
	 				}
	 				break;
	 			case R.id.iv_icon_youtube:
	 			{
	 				Intent intent_youtube = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=example"));
	 				startActivity(intent_youtube);
	 				break;
	 			}		
	 			case R.id.iv_icon_help:
	 				Intent intent_help = new Intent(MainActivity.this, Help.class);
		 			startActivity(intent_help);
	 				break;
	 			case R.id.iv_icon_star:
	 				Intent intent_star = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.calretro.makeit3d.free"));
	 				startActivity(intent_star);
	 				break;	
	 			case R.id.btn_main_cam:	   
	 			{
		 			// The camera activity's result comes back as request 1001 in onActivityResult,
		 			// carrying both pictures.
		 			Intent intent_camera = new Intent(MainActivity.this, SimpleCamera22.class);
		 			startActivityForResult(intent_camera, 1001);
		 			break;  
	 			}  
	 			case R.id.btn_main_gal:
	 			{
	 				// Shows the selection page, then drops any earlier pair: both URIs are nulled,
	 				// both previews recycled and both views reset to their hint pictures.
	 				current_page = 1;
	 				PageSelection();
	 				
	 		       	if (image_URI_L != null) {
	 		           	image_URI_L = null;
	 				}
	 		       	if (bitmap1 != null) {
	 		           	bitmap1.recycle();
	 		           	bitmap1 = null;
	 		     	}
	 		       	
	 		       	if (image_URI_R != null) {
	 		           	image_URI_R = null;
	 				}
	 		   		if (bitmap2 != null) {
	 		           	bitmap2.recycle();
	 		        	bitmap2 = null;
	 		     	}

	 				iv_gal_l.setImageDrawable(null);
	 				iv_gal_l.setImageResource(R.drawable.talk_touch_left);
	 				iv_gal_r.setImageDrawable(null);
	 				iv_gal_r.setImageResource(R.drawable.talk_touch_right);		
		   			break;
	 			}
	 			case R.id.imageView_Talk:	    		  
	 			{
	 				changeTalk(ntalkstrings, ntalkimages);
		   			break;  
	 			}			          		
	            case R.id.iv_gal_l:  //왼쪽 gallery clicked
	            {            
	    			// The picked picture returns as request 1 and becomes the left one.
	    			Intent intent_gal_left = new Intent(Intent.ACTION_PICK);
	    			intent_gal_left.setType("image/*");
	    			startActivityForResult(intent_gal_left, 1);

	            	break;
	            }	
	            case R.id.btn_gal_swap:	    		  
	 			{
	            	
	            	// Swapping exchanges the URIs and decodes both previews again; with only one
	            	// picture chosen nothing happens.
	            	if ( ( image_URI_L != null ) && ( image_URI_R != null ) ) {
	            		Uri temp_uri = image_URI_L;
	            		image_URI_L = image_URI_R;
	            		image_URI_R = temp_uri;
	            		setImageView_L();
	            		setImageView_R();
	            	}
	            	
		   			break;  
	 			}			          	
	            case R.id.btn_gal_confirm:	    	
	 			{
	            	
	            	if ( ( image_URI_L != null ) && ( image_URI_R != null ) ) {
	            		
	            		// The order matters: the page switch frees the selection previews, then
	            		// the native images are loaded, the offsets and angle are reset, and the
	            		// first redraw runs.
	            		current_page = 2;
	            		PageSelection(); 
	            		
	            		//이미지 데이터를 읽어오고 OpenCV로 넘기는 함수
	            		ReadImagesToBeAdjusted();
	            		
	    				trans_x = 0;
	    				trans_y = 0;
	    				angle = 0.0f;
	    				
	    				DrawAdjustedImage();             		
	            		
	            	}
	            	
		   			break;  
	 			}		  
	            case R.id.iv_gal_r:  //오른쪽 gallery clicked
	 			{
	    			Intent intent_gal_right = new Intent(Intent.ACTION_PICK);
	    			intent_gal_right.setType("image/*");
	    			startActivityForResult(intent_gal_right, 2);

	            	break;
	            }	  

	            // The large rotate buttons change the angle by 1.0 and the small ones by 0.1; ccw
	            // adds and cw subtracts. Each press redraws the whole preview through native code.
	            case R.id.iv_arrow_ccw: //ccw clicked
	            { 
    				angle += 1.0f;            	             
	            	DrawAdjustedImage(); 
	            	
	            	break;
	            }		            
	            case R.id.iv_arrow_cw:  //cw clicked
	            { 
    				angle -= 1.0f;
	            	DrawAdjustedImage(); 
	            	
	            	break;
	            }	

	            case R.id.iv_arrow_ccw_small: //ccw clicked
	            { 
    				angle += 0.1f;       	             
	            	DrawAdjustedImage(); 
	            	
	            	break;
	            }		            
	            case R.id.iv_arrow_cw_small:  //cw clicked
	            { 
    				angle -= 0.1f;
	            	DrawAdjustedImage(); 
	            	
	            	break;
	            }	
	            
	            // The small arrows move by 1 preview pixel and the large ones by 10. Up adds to
	            // trans_y and down subtracts; left adds to trans_x and right subtracts.
	            case R.id.iv_arrow_up_small:  //up clicked
	            { 
    				trans_y += 1;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }   
	            
	            case R.id.iv_arrow_down_small:  //down clicked
	            { 
    				trans_y -= 1;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }	            

	            case R.id.iv_arrow_left_small:  //left clicked
	            { 
    				trans_x += 1;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }   
	            
	            case R.id.iv_arrow_right_small:  //right clicked
	            { 
    				trans_x -= 1;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }	

		            
		            
	            case R.id.iv_arrow_up:  //up clicked
	            { 
    				trans_y += 10;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }       
	            case R.id.iv_arrow_down:  //down clicked
	            { 
    				trans_y -= 10;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }
	
	            
	            
	            case R.id.iv_arrow_left:  //left clicked
	            { 
    				trans_x += 10;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }   
	            case R.id.iv_arrow_right:  //right clicked
	            { 
    				trans_x -= 10;
	            	DrawAdjustedImage();    
	            	
	            	break;
	            }
	        	// Auto align changes nothing here; it only offers to open the full version's store
	        	// page.
	        	case R.id.btn_adjust_auto: //auto adjust
	        	{
	        		new AlertDialog.Builder(MainActivity.this)
						.setMessage(R.string.fullversiononly)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent_fullversion = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.calretro.makeit3d.pro"));
								startActivity(intent_fullversion);							}
						})
						.setNegativeButton(R.string.cancel, null)
						.show();

	 				break;
	        	}  
	        	  
	        	case R.id.iv_setting:
	        	{
	        		
	        		// The mode dialog has seven rows. In each row the row itself, its picture, its
	        		// blank area and its radio button all select the same mode.
	        		RelativeLayout relative_speed = (RelativeLayout) View.inflate(MainActivity.this, R.layout.typeselection, null);
	
	        		final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	    			builder.setView(relative_speed);
	    			builder.setCancelable(true);
	    			
	    			final LinearLayout linear_dlg0 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear0);
	    			final LinearLayout linear_dlg1 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear1);
	    			final LinearLayout linear_dlg2 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear2);
	    			final LinearLayout linear_dlg3 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear3);
	    			final LinearLayout linear_dlg4 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear4);
	    			final LinearLayout linear_dlg5 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear5);
	    			final LinearLayout linear_dlg6 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_linear6);

	    			final LinearLayout linear_img_dlg0 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear0);
	    			final LinearLayout linear_img_dlg1 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear1);
	    			final LinearLayout linear_img_dlg2 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear2);
	    			final LinearLayout linear_img_dlg3 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear3);
	    			final LinearLayout linear_img_dlg4 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear4);
	    			final LinearLayout linear_img_dlg5 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear5);
	    			final LinearLayout linear_img_dlg6 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_img_linear6);
	    			final LinearLayout linear_img_blank0 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear0);
	    			final LinearLayout linear_img_blank1 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear1);
	    			final LinearLayout linear_img_blank2 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear2);
	    			final LinearLayout linear_img_blank3 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear3);
	    			final LinearLayout linear_img_blank4 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear4);
	    			final LinearLayout linear_img_blank5 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear5);
	    			final LinearLayout linear_img_blank6 = (LinearLayout) relative_speed.findViewById(R.id.speed_dlg_blank_linear6);	    			

	    			final RadioButton radio_dlg0 = (RadioButton) relative_speed.findViewById(R.id.speed_radio0);
	    			final RadioButton radio_dlg1 = (RadioButton) relative_speed.findViewById(R.id.speed_radio1);
	    			final RadioButton radio_dlg2 = (RadioButton) relative_speed.findViewById(R.id.speed_radio2);
	    			final RadioButton radio_dlg3 = (RadioButton) relative_speed.findViewById(R.id.speed_radio3);
	    			final RadioButton radio_dlg4 = (RadioButton) relative_speed.findViewById(R.id.speed_radio4);
	    			final RadioButton radio_dlg5 = (RadioButton) relative_speed.findViewById(R.id.speed_radio5);
	    			final RadioButton radio_dlg6 = (RadioButton) relative_speed.findViewById(R.id.speed_radio6);
	    			
	    			final RadioGroup rgroup_dlg = (RadioGroup) relative_speed.findViewById(R.id.speed_radiogroup);
	    			
	    			// The radio matching the stored mode is checked; a value outside 0 to 6 leaves
	    			// none checked.
	    			switch(Selected3DMode) 
		    		{
	    				case 0: 
	    				{
	    					rgroup_dlg.check(R.id.speed_radio0);
	    					break;
	    				}
	    				case 1:
	    				{
	    					rgroup_dlg.check(R.id.speed_radio1);
	    					break;
	    				}
	    				case 2: 
	    				{
	    					rgroup_dlg.check(R.id.speed_radio2);
	    					break;
	    				}
	    				case 3: 
	    				{
	    					rgroup_dlg.check(R.id.speed_radio3);
	    					break;
	    				}
	    				case 4:
	    				{
	    					rgroup_dlg.check(R.id.speed_radio4);
	    					break;
	    				}
	    				case 5:
	    				{
	    					rgroup_dlg.check(R.id.speed_radio5);
	    					break;
	    				}
	    				case 6:
	    				{
	    					rgroup_dlg.check(R.id.speed_radio6);
	    					break;
	    				}
	    			}
	    			
	    			View.OnClickListener DlgClickListner = new View.OnClickListener() 
	    			{
	    					@Override
	    					public void onClick(View v) 
	    					{
	    						// A click stores the mode at once, before OK, so closing the
	    						// dialog by cancel keeps the choice; it reaches the preferences at
	    						// the next onPause.
	    						switch(v.getId()) 
	    						{
	    							case R.id.speed_dlg_img_linear0:
	    							case R.id.speed_dlg_linear0:
	    							case R.id.speed_dlg_blank_linear0:
	    							case R.id.speed_radio0:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio0);
	    								Selected3DMode = 0;
	    								break;
	    							}
	    							case R.id.speed_dlg_img_linear1:
	    							case R.id.speed_dlg_linear1:
	    							case R.id.speed_dlg_blank_linear1:
	    							case R.id.speed_radio1:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio1);
	    								Selected3DMode = 1;
	    								break;
	    							}
	    							case R.id.speed_dlg_img_linear2:
	    							case R.id.speed_dlg_linear2:
	    							case R.id.speed_dlg_blank_linear2:
	    							case R.id.speed_radio2:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio2);
	    								Selected3DMode = 2;
	    								break;
	    							}
	    							case R.id.speed_dlg_img_linear3:
	    							case R.id.speed_dlg_linear3:
	    							case R.id.speed_dlg_blank_linear3:
	    							case R.id.speed_radio3:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio3);
	    								Selected3DMode = 3;
	    								break;
	    							}
	    							
	    							case R.id.speed_dlg_img_linear4:
	    							case R.id.speed_dlg_linear4:
	    							case R.id.speed_dlg_blank_linear4:
	    							case R.id.speed_radio4:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio4);
	    								Selected3DMode = 4;
	    								break;
	    							}

	    							case R.id.speed_dlg_img_linear5:
	    							case R.id.speed_dlg_linear5:
	    							case R.id.speed_dlg_blank_linear5:
	    							case R.id.speed_radio5:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio5);
	    								Selected3DMode = 5;
	    								break;
	    							}

	    							case R.id.speed_dlg_img_linear6:
	    							case R.id.speed_dlg_linear6:
	    							case R.id.speed_dlg_blank_linear6:
	    							case R.id.speed_radio6:
	    							{
	    								rgroup_dlg.check(R.id.speed_radio6);
	    								Selected3DMode = 6;
	    								break;
	    							}
	    						}
	    					}
	    				};	    			
	    			linear_dlg0.setOnClickListener(DlgClickListner); 
	    			linear_dlg1.setOnClickListener(DlgClickListner); 
	    			linear_dlg2.setOnClickListener(DlgClickListner); 
	    			linear_dlg3.setOnClickListener(DlgClickListner); 
	    			linear_dlg4.setOnClickListener(DlgClickListner); 
	    			linear_dlg5.setOnClickListener(DlgClickListner); 
	    			linear_dlg6.setOnClickListener(DlgClickListner); 
	    			
	    			linear_img_dlg0.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg1.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg2.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg3.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg4.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg5.setOnClickListener(DlgClickListner); 
	    			linear_img_dlg6.setOnClickListener(DlgClickListner); 
	    			
	    			linear_img_blank0.setOnClickListener(DlgClickListner); 
	    			linear_img_blank1.setOnClickListener(DlgClickListner); 
	    			linear_img_blank2.setOnClickListener(DlgClickListner); 
	    			linear_img_blank3.setOnClickListener(DlgClickListner); 
	    			linear_img_blank4.setOnClickListener(DlgClickListner); 
	    			linear_img_blank5.setOnClickListener(DlgClickListner); 
	    			linear_img_blank6.setOnClickListener(DlgClickListner); 
	    			
	    			radio_dlg0.setOnClickListener(DlgClickListner); 
	    			radio_dlg1.setOnClickListener(DlgClickListner); 
	    			radio_dlg2.setOnClickListener(DlgClickListner); 
	    			radio_dlg3.setOnClickListener(DlgClickListner);
	    			radio_dlg4.setOnClickListener(DlgClickListner);
	    			radio_dlg5.setOnClickListener(DlgClickListner);
	    			radio_dlg6.setOnClickListener(DlgClickListner);
	    			
	    			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					// OK only closes the dialog, since the choice is already stored in
	    					// Selected3DMode.
	    					dialog.cancel();
	    				}
	    			});
	    				
	    			builder.show();
	    			
	        		break;
	        	}
	        	case R.id.btn_adjust_confirm:
	 			{
				    // Controls stay disabled until onResume, Back or a failed save re-enables them.
				    // Starting the viewer pauses this activity, which triggers onResume on return.
				    Disable_All_Buttons();

					// ProgressDialog.show already displays the indeterminate dialog; it is
					// dismissed on the UI thread on both the success and the failure path.
					final ProgressDialog progressDialog1 = ProgressDialog.show(MainActivity.this, "", 
							getResources().getString(R.string.saving), true);
					progressDialog1.show();
					
					new Thread(new Runnable() 
					{
						@Override
						public void run() 
						{
							try {
				     			SaveStereoImage();
						
				     			Intent intent = new Intent();
				     	        intent.setAction(android.content.Intent.ACTION_VIEW);
				     	  
				     	       // The viewer opens a file URI built from mFilePathName, which
				     	       // SaveStereoImage set for this save.
				     	       Uri imgUri = Uri.fromFile(new File(mFilePathName));
				     	       sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));
				     	        intent.setDataAndType(imgUri, "image/*");
				     	        startActivity(intent);
				     	        
				     	       MainActivity.this.runOnUiThread(new Runnable() { 
						            @Override 
						            public void run() { 
						        		if(progressDialog1.isShowing()) 
						        		{
						        			progressDialog1.dismiss(); 
						        		}
						            } 
				     	       });
							} catch (Exception e) {
								e.printStackTrace();
								// A failed save closes the dialog and gives the controls back, with
								// the preview-size images that it replaced loaded again.
								MainActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progressDialog1.dismiss();
										ReadImagesToBeAdjusted();
										Enable_All_Buttons();
									}
								});
							}
						}        
					}).start();

		   			break;  
	 			}
	    		  
	            
	 		}
	 	}
    };
	
    /**
     * Analytics start and stop reports are paired with onStart and onStop.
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
    
    /**
     * Creates a tracker the first time each name is requested and caches it. The app tracker comes
     * from its XML config, the global one from PROPERTY_ID, and any other name from the ecommerce
     * XML. Being synchronized, two concurrent first calls cannot create two trackers for one name.
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

          GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
          Tracker t;
          if (trackerId == TrackerName.APP_TRACKER) {
              t = analytics.newTracker(R.xml.app_tracker);
          } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
              t = analytics.newTracker(PROPERTY_ID);
          } else {
              t = analytics.newTracker(R.xml.ecommerce_tracker);
          }  
          mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

}
