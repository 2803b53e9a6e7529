/*
 * Dispatches every click of the main, gallery and adjust pages by view id. It reads and changes
 * MakeIt3D's fields (the picked Uris, bitmaps, offsets, depthStrength and page state) and calls
 * the activity to redraw. Picking and the camera go out through startActivityForResult, so their
 * results come back through the activity's result callback under the request codes used here.
 * Saving runs off the main thread and returns to it to close the progress dialog.
 */
package com.calretro.makeit3d.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

/**
 * MakeIt3D's one click listener. For each control that MakeIt3D wires it does what MainActivity's
 * listener does for the same control.
 */
class ClickHandler implements View.OnClickListener {
	// Per output type: its radio button, then the name, picture and blank parts of its row.
	private static final int[][] TYPE_ROWS = {
		{R.id.speed_radio0, R.id.speed_dlg_linear0, R.id.speed_dlg_img_linear0, R.id.speed_dlg_blank_linear0},
		{R.id.speed_radio1, R.id.speed_dlg_linear1, R.id.speed_dlg_img_linear1, R.id.speed_dlg_blank_linear1},
		{R.id.speed_radio2, R.id.speed_dlg_linear2, R.id.speed_dlg_img_linear2, R.id.speed_dlg_blank_linear2},
		{R.id.speed_radio3, R.id.speed_dlg_linear3, R.id.speed_dlg_img_linear3, R.id.speed_dlg_blank_linear3},
		{R.id.speed_radio4, R.id.speed_dlg_linear4, R.id.speed_dlg_img_linear4, R.id.speed_dlg_blank_linear4},
		{R.id.speed_radio5, R.id.speed_dlg_linear5, R.id.speed_dlg_img_linear5, R.id.speed_dlg_blank_linear5},
		{R.id.speed_radio6, R.id.speed_dlg_linear6, R.id.speed_dlg_img_linear6, R.id.speed_dlg_blank_linear6}};

	private final MakeIt3D activity;

	ClickHandler(MakeIt3D activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.iv_icon_info:
			showAbout();
			break;
		case R.id.iv_icon_facebook:
			// The app Uri is tried first; startActivity throws when nothing handles that scheme,
			// and the web address is opened then.
			try {
				view("fb://page/000000000000000");
			} catch(Exception e) {
				view("http://m.facebook.com/exampleapp");
			}
			break;
		case R.id.iv_icon_youtube:
			view("http://www.youtube.com/watch?v=example");
			break;
		case R.id.iv_icon_help:
			activity.startActivity(new Intent(activity, Help.class));
			break;
		case R.id.btn_main_cam:
			// Request code 1001 marks the camera screen's result, apart from 1 and 2 used by the
			// gallery picks.
			activity.startActivityForResult(new Intent(activity, SimpleCamera22.class), 1001);
			break;
		case R.id.btn_main_gal:
			// a fresh pair: both pictures are cleared and the touch hints shown again
			activity.pageState = 1;
			activity.showPage();
			activity.leftUri = null;
			activity.rightUri = null;
			// Recycled to free the pixel memory at once; nulled so nothing later draws a recycled
			// bitmap.
			if(activity.leftBitmap != null) {
				activity.leftBitmap.recycle();
				activity.leftBitmap = null;
			}
			if(activity.rightBitmap != null) {
				activity.rightBitmap.recycle();
				activity.rightBitmap = null;
			}
			activity.galleryLeft.setImageResource(R.drawable.talk_touch_left);
			activity.galleryRight.setImageResource(R.drawable.talk_touch_right);
			break;
		case R.id.imageView_Talk:
			activity.showRandomTalk(activity.talkCount, activity.talkImageCount);
			break;
		case R.id.iv_gal_l:
			// Request code 1 means the left picture, 2 the right one.
			pick(1);
			break;
		case R.id.iv_gal_r:
			pick(2);
			break;
		case R.id.btn_gal_swap:
			// Swaps only a complete pair; both sides are reloaded from their new Uris.
			if(activity.leftUri != null && activity.rightUri != null) {
				Uri uri = activity.leftUri;
				activity.leftUri = activity.rightUri;
				activity.rightUri = uri;
				activity.loadLeftImage();
				activity.loadRightImage();
			}
			break;
		case R.id.btn_gal_confirm:
			// Moves to the adjust page only once both pictures are chosen.
			if(activity.leftUri != null && activity.rightUri != null) {
				activity.pageState = 2;
				activity.showPage();
				activity.loadSourceImages();
				// offsets and angle start at zero for each new pair
				activity.offsetX = 0;
				activity.offsetY = 0;
				activity.depthStrength = 0.0f;
				activity.refreshAdjustedImage();
			}
			break;
		// counter-clockwise turns are positive; up and left raise the offsets
		case R.id.iv_arrow_ccw:
			adjust(0, 0, 1.0f);
			break;
		case R.id.iv_arrow_cw:
			adjust(0, 0, -1.0f);
			break;
		case R.id.iv_arrow_ccw_small:
			adjust(0, 0, 0.1f);
			break;
		case R.id.iv_arrow_cw_small:
			adjust(0, 0, -0.1f);
			break;
		case R.id.iv_arrow_up:
			adjust(0, 10, 0);
			break;
		case R.id.iv_arrow_down:
			adjust(0, -10, 0);
			break;
		case R.id.iv_arrow_left:
			adjust(10, 0, 0);
			break;
		case R.id.iv_arrow_right:
			adjust(-10, 0, 0);
			break;
		case R.id.iv_arrow_up_small:
			adjust(0, 1, 0);
			break;
		case R.id.iv_arrow_down_small:
			adjust(0, -1, 0);
			break;
		case R.id.iv_arrow_left_small:
			adjust(1, 0, 0);
			break;
		case R.id.iv_arrow_right_small:
			adjust(-1, 0, 0);
			break;
		case R.id.btn_adjust_auto:
			// the free version only offers the full version here; no alignment is done
			new AlertDialog.Builder(activity)
				.setMessage(R.string.fullversiononly)
				.setPositiveButton(R.string.OK, (dialog, which) ->
					view("https://market.android.com/details?id=com.calretro.makeit3d.pro"))
				.setNegativeButton(R.string.cancel, null)
				.show();
			break;
		case R.id.iv_setting:
			chooseType();
			break;
		case R.id.btn_adjust_confirm:
			save();
			break;
		}
	}

	/**
	 * startActivity throws when no app handles the Uri; the other callers do not catch that.
	 */
	private void view(String uri) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	private void pick(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Each press adds to the running totals: from offsetX 0, a left press gives 10, a small left
	 * press 11, then a right press 1.
	 */
	private void adjust(int dx, int dy, float angle) {
		activity.offsetX += dx;
		activity.offsetY += dy;
		activity.depthStrength += angle;
		activity.refreshAdjustedImage();
	}

	private void showAbout() {
		Dialog about = new Dialog(activity);
		about.requestWindowFeature(Window.FEATURE_NO_TITLE);
		about.setContentView(R.layout.about);
		about.setCancelable(true);
		about.setCanceledOnTouchOutside(true);
		TextView privacy = (TextView)about.findViewById(R.id.tv_privacy);
		// LinkMovementMethod makes the anchor in the HTML text open when tapped.
		privacy.setText(Html.fromHtml("<a href='http://app.example/privacy/'>Privacy Policy</a>"));
		privacy.setMovementMethod(LinkMovementMethod.getInstance());
		about.findViewById(R.id.iv_email).setOnClickListener(email -> {
			// The array is final so the chooser's lambda can read it; which is the tapped item's
			// index in it.
			final String[] subjects = {
				activity.getString(R.string.email_bugreport),
				activity.getString(R.string.email_newfeature),
				activity.getString(R.string.email_others)};
			new AlertDialog.Builder(activity)
				.setTitle(R.string.email_subject)
				.setItems(subjects, (dialog, which) -> {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/email");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});
					// The subject reads as the chosen topic, a colon, then the app name.
					intent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: %s", subjects[which], activity.getString(R.string.app_name)));
					activity.startActivity(intent);
				})
				.show();
		});
		about.show();
	}

	// any part of a row selects its output type at once; onPause keeps it
	private void chooseType() {
		View selection = View.inflate(activity, R.layout.typeselection, null);
		final RadioGroup group = (RadioGroup)selection.findViewById(R.id.speed_radiogroup);
		// A mode3D outside 0..6 leaves no radio button checked.
		if(MakeIt3D.mode3D >= 0 && MakeIt3D.mode3D < TYPE_ROWS.length) {
			group.check(TYPE_ROWS[MakeIt3D.mode3D][0]);
		}
		for(int i = 0; i < TYPE_ROWS.length; i++) {
			final int type = i;
			for(int id : TYPE_ROWS[i]) {
				// The button and each part of its row set the type at once, so OK only has to
				// close the dialog.
				selection.findViewById(id).setOnClickListener(row -> {
					group.check(TYPE_ROWS[type][0]);
					MakeIt3D.selectionIndex = type;
					MakeIt3D.mode3D = type;
				});
			}
		}
		new AlertDialog.Builder(activity)
			.setView(selection)
			.setCancelable(true)
			.setPositiveButton(R.string.OK, null)
			.show();
	}

	// the stereo picture is made on a worker thread under a progress dialog, then shown in a viewer
	private void save() {
		// The adjust controls are disabled before the worker starts, so offsets cannot change
		// while the output is being made.
		activity.disableAdjustButtons();
		final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.saving), true);
		new Thread(() -> {
			try {
				activity.saveStereoOutput();
				// The file at outputPath is passed to the media scanner and then opened in a
				// viewer.
				Uri uri = Uri.fromFile(new File(activity.outputPath));
				activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
				activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*"));
				// The dialog is dismissed on the UI thread because it belongs to that thread, not
				// to the worker.
				activity.runOnUiThread(progress::dismiss);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed save closes the dialog and gives the controls back, with the preview
				// images that it replaced loaded again.
				activity.runOnUiThread(() -> {
					progress.dismiss();
					activity.loadSourceImages();
					activity.enableAdjustButtons();
				});
			}
		}).start();
	}
}
