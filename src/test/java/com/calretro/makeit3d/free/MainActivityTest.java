/*
 * Drives MainActivity's pages through Robolectric: the start page with its talk line and icons,
 * the gallery page where a left and a right picture are picked, the adjust page with its red-cyan
 * preview, and the save that writes the 3D picture. Pictures are painted from colour functions,
 * written as JPEG files to a temporary folder and handed to the activity as pick results. JPEG
 * alters pixels, so expected values come from decoding those files again or are compared within a
 * tolerance. Helpers click and drain the main looper, answer pick requests and poll the save until
 * the viewer is started. MainActivity.Selected3DMode is static, so tests that change it set it
 * back to 1.
 */
package com.calretro.makeit3d.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh folder for its files, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Gives the colour of the pixel at (x, y) when a test picture is painted.
     */
    interface Paint {
        int color(int x, int y);
    }

    /** Writes a JPEG picture and returns its file:// Uri, as a gallery pick would hand it on. */
    Uri picture(String name, int w, int h, Paint paint) throws Exception {
        // Pixels fill row by row, so index i lies at column i % w and row i / w; for w = 120, i =
        // 250 is (10, 2).
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = paint.color(i % w, i / w);
        }
        File file = folder.newFile(name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Reads the JPEG back, so comparisons use the pixels after compression rather than the painted
     * ones.
     */
    static int[] decoded(Uri uri) {
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath());
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * The view must hold a BitmapDrawable, or the cast fails.
     */
    static Bitmap shown(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * Draining the main looper after the click lets posted work and page changes finish before the
     * test looks.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the pick started by clicking a picture slot: the left slot must use request code 1
     * and the right code 2, both with ACTION_PICK, and the result carries the Uri as data.
     */
    static void pick(Activity activity, int id, Uri uri) {
        click(activity, id);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The same start is also listed among plain started activities; taking it off means later
        // getNextStartedActivity calls see only new starts.
        shadowOf(activity).getNextStartedActivity();
        Intent pick = request.intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(id == R.id.iv_gal_l ? 1 : 2, request.requestCode);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Each channel follows a different axis, so a left pixel and a right pixel at the same place
     * can be told apart.
     */
    final Paint bars = (x, y) -> Color.rgb((x * 7) % 256, (y * 5) % 256, ((x + y) * 3) % 256);
    final Paint waves = (x, y) -> Color.rgb((y * 9) % 256, (x * 11) % 256, (x * y) % 256);

    /** The adjust page with a left and a right picture of 120 x 80. */
    MainActivity adjustPage(Uri left, Uri right) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.btn_main_gal);
        pick(activity, R.id.iv_gal_l, left);
        pick(activity, R.id.iv_gal_r, right);
        click(activity, R.id.btn_gal_confirm);
        return activity;
    }

    /** Checks the preview: red from the left picture, green and blue from the right one at (x+dx, y+dy). */
    static void assertPreview(Activity activity, int[] left, int[] right, int dx, int dy) {
        // Samples rows 20 to 59 and columns 20 to 99 in steps of 7 and 9, so for shifts of up to
        // 10, y + dy and x + dx stay inside the 120 x 80 right picture; indexes use the 120 px row
        // width.
        Bitmap preview = shown(activity, R.id.iv_adjust_img1);
        assertEquals(120, preview.getWidth());
        for (int y = 20; y < 60; y += 7) {
            for (int x = 20; x < 100; x += 9) {
                int p = preview.getPixel(x, y);
                int r = right[(y + dy) * 120 + x + dx];
                assertEquals(Color.red(left[y * 120 + x]), Color.red(p));
                assertEquals(Color.green(r), Color.green(p));
                assertEquals(Color.blue(r), Color.blue(p));
            }
        }
    }

    /**
     * Taps the picture up to 20 times until the line changes, then expects a line other than the
     * first and a different drawable object.
     */
    @Test
    public void startShowsATalkLineAndPictureThatATapChanges() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView talk = activity.findViewById(R.id.textView_Talk);
        ImageView picture = activity.findViewById(R.id.imageView_Talk);
        assertTrue(Arrays.asList(activity.getResources().getStringArray(R.array.talk)).contains(talk.getText().toString()));
        assertNotNull(picture.getDrawable());
        String first = talk.getText().toString();
        Object firstPicture = picture.getDrawable();
        for (int i = 0; i < 20 && first.equals(talk.getText().toString()); i++) {
            click(activity, R.id.imageView_Talk);
        }
        assertNotEquals(first, talk.getText().toString());
        assertNotSame(firstPicture, picture.getDrawable());
    }

    /**
     * The about dialog shows the privacy text; its mail icon offers three subjects, and item 1
     * sends a mail whose subject names the app.
     */
    @Test
    public void infoShowsAboutWithPrivacyLinkAndMailsASubjectNamingTheApp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.iv_icon_info);
        Dialog about = ShadowDialog.getLatestDialog();
        TextView privacy = about.findViewById(R.id.tv_privacy);
        assertEquals("Privacy Policy", privacy.getText().toString());
        about.findViewById(R.id.iv_email).performClick();
        AlertDialog subjects = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, subjects.getListView().getAdapter().getCount());
        shadowOf(subjects).clickOnItem(1);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("New feature: Make it 3D", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Each of the three icons must start an ACTION_VIEW with a Uri; each start is taken off the
     * queue before the next click.
     */
    @Test
    public void facebookYoutubeAndStarOpenTheirPages() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[] { R.id.iv_icon_facebook, R.id.iv_icon_youtube, R.id.iv_icon_star }) {
            click(activity, id);
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertNotNull(page.getData());
        }
    }

    /**
     * The help icon starts Help, which is then built through create, start and resume with that
     * intent, to show that it starts.
     */
    @Test
    public void helpIconOpensHelp() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.iv_icon_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        Robolectric.buildActivity(Help.class, help).setup();
    }

    /**
     * The camera is started for a result with code 1001; its answer gives the left picture as data
     * and the right one as a string extra, and both are shown on the gallery page at their own
     * widths, 120 and 60.
     */
    @Test
    public void cameraResultShowsBothPicturesOnTheGalleryPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.btn_main_cam);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        Intent camera = request.intent;
        assertEquals(SimpleCamera22.class.getName(), camera.getComponent().getClassName());
        Intent pair = new Intent().setData(picture("l", 120, 80, bars)).putExtra("right_pic", picture("r", 60, 40, bars).toString());
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, pair);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        assertEquals(120, shown(activity, R.id.iv_gal_l).getWidth());
        assertEquals(60, shown(activity, R.id.iv_gal_r).getWidth());
    }

    @Test
    public void galleryPicksAreShownUprightAndDownsampled() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.btn_main_gal);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        // A 1700 x 100 picture tagged as turned by 90 degrees must be shown upright as 100 x 1700,
        // then reduced by 4 to 25 x 425.
        Uri turned = picture("turned", 1700, 100, bars);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The gallery hands on a content:// Uri whose DATA column holds the file's path.
        Gallery.path = turned.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        pick(activity, R.id.iv_gal_l, Uri.parse("content://media/external/images/media/7"));
        Bitmap left = shown(activity, R.id.iv_gal_l);
        assertEquals(25, left.getWidth());
        assertEquals(425, left.getHeight());
    }

    /**
     * Answers every query, whatever its Uri, with one row whose only value is path; the other
     * operations do nothing.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance, not the test.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { path });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * With only a left picture, swap keeps it where it is; with both set, the 120 px and 60 px
     * pictures trade slots.
     */
    @Test
    public void swapExchangesThePicturesOnlyWhenBothAreSet() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.btn_main_gal);
        pick(activity, R.id.iv_gal_l, picture("l", 120, 80, bars));
        click(activity, R.id.btn_gal_swap);
        assertEquals(120, shown(activity, R.id.iv_gal_l).getWidth());
        pick(activity, R.id.iv_gal_r, picture("r", 60, 40, bars));
        click(activity, R.id.btn_gal_swap);
        assertEquals(60, shown(activity, R.id.iv_gal_l).getWidth());
        assertEquals(120, shown(activity, R.id.iv_gal_r).getWidth());
    }

    @Test
    public void confirmShowsTheRedCyanPreviewOnlyWithBothPictures() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, R.id.btn_main_gal);
        Uri left = picture("l", 120, 80, bars);
        pick(activity, R.id.iv_gal_l, left);
        // With only the left picture, confirm stays on the gallery page.
        click(activity, R.id.btn_gal_confirm);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        Uri right = picture("r", 120, 80, waves);
        pick(activity, R.id.iv_gal_r, right);
        // A file that is no picture takes the left one's place: the hint shows again and confirm waits.
        pick(activity, R.id.iv_gal_l, Uri.fromFile(folder.newFile("notes.txt")));
        // The slot falls back to the left hint drawable, checked by its resource id.
        assertEquals(R.drawable.talk_touch_left, shadowOf(((ImageView) activity.findViewById(R.id.iv_gal_l)).getDrawable()).getCreatedFromResId());
        click(activity, R.id.btn_gal_confirm);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        pick(activity, R.id.iv_gal_l, left);
        click(activity, R.id.btn_gal_confirm);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_adjpic).getVisibility());
        // With both slots filled again, confirm opens the adjust page with an unshifted preview.
        assertPreview(activity, decoded(left), decoded(right), 0, 0);
    }

    @Test
    public void arrowsShiftTheRightPictureAndRedrawThePreview() throws Exception {
        Uri left = picture("l", 120, 80, bars);
        Uri right = picture("r", 120, 80, waves);
        MainActivity activity = adjustPage(left, right);
        // A large arrow moves by 10 and a small one by 1: left adds 10 to dx and small right takes
        // 1 away, giving 9, and two small ups give dy 2.
        click(activity, R.id.iv_arrow_left);
        click(activity, R.id.iv_arrow_up_small);
        click(activity, R.id.iv_arrow_up_small);
        click(activity, R.id.iv_arrow_right_small);
        assertPreview(activity, decoded(left), decoded(right), 9, 2);
        // Down makes dy 2 - 10 = -8, right makes dx -1, up brings dy back to 2, small down to 1,
        // and small left brings dx to 0.
        click(activity, R.id.iv_arrow_down);
        click(activity, R.id.iv_arrow_right);
        click(activity, R.id.iv_arrow_up);
        click(activity, R.id.iv_arrow_down_small);
        click(activity, R.id.iv_arrow_left_small);
        assertPreview(activity, decoded(left), decoded(right), 0, 1);
    }

    @Test
    public void turnArrowsRotateTheRightPictureCounterClockwisePositive() throws Exception {
        // A white bar right of the centre: turned counter-clockwise it rises at its far end.
        Uri bar = picture("bar", 120, 80, (x, y) -> x > 62 && y > 36 && y < 44 ? Color.WHITE : Color.BLACK);
        MainActivity activity = adjustPage(picture("l", 120, 80, (x, y) -> Color.BLACK), bar);
        // Five large counter-clockwise steps lift the bar's end at x = 115, 55 px right of the
        // centre, so row 36 above the bar turns bright in the preview's green while row 44 stays
        // dark.
        for (int i = 0; i < 5; i++) {
            click(activity, R.id.iv_arrow_ccw);
        }
        Bitmap preview = shown(activity, R.id.iv_adjust_img1);
        assertTrue(Color.green(preview.getPixel(115, 36)) > 128);
        assertTrue(Color.green(preview.getPixel(115, 44)) < 128);
        // A hundred small clockwise steps, which the test expects to outweigh the five large ones,
        // leave a net clockwise turn, so the bar's end drops: row 44 is bright and row 35 dark.
        for (int i = 0; i < 100; i++) {
            click(activity, R.id.iv_arrow_cw_small);
        }
        preview = shown(activity, R.id.iv_adjust_img1);
        assertTrue(Color.green(preview.getPixel(115, 44)) > 128);
        assertTrue(Color.green(preview.getPixel(115, 35)) < 128);
    }

    /**
     * The auto button only offers the full version: its dialog's positive button opens an
     * ACTION_VIEW Uri ending in the full version's package, and the preview keeps no shift.
     */
    @Test
    public void autoAlignOffersOnlyTheFullVersion() throws Exception {
        Uri left = picture("l", 120, 80, bars);
        Uri right = picture("r", 120, 80, waves);
        MainActivity activity = adjustPage(left, right);
        click(activity, R.id.btn_adjust_auto);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("com.calretro.makeit3d.pro"));
        assertPreview(activity, decoded(left), decoded(right), 0, 0);
    }

    /**
     * The dialog starts on type 1, and tapping a row's picture or blank area checks that row's
     * radio button and sets Selected3DMode at once. onPause keeps the value, so a new activity
     * restores 2 over the 1 set before it; the last line puts the static value back for other
     * tests.
     */
    @Test
    public void settingsSelectsATypeAtOnceFromAnyPartOfItsRowAndKeepsIt() throws Exception {
        MainActivity activity = adjustPage(picture("l", 120, 80, bars), picture("r", 120, 80, waves));
        click(activity, R.id.iv_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup group = dialog.findViewById(R.id.speed_radiogroup);
        assertEquals(R.id.speed_radio1, group.getCheckedRadioButtonId());
        dialog.findViewById(R.id.speed_dlg_img_linear4).performClick();
        assertEquals(R.id.speed_radio4, group.getCheckedRadioButtonId());
        assertEquals(4, MainActivity.Selected3DMode);
        dialog.findViewById(R.id.speed_dlg_blank_linear6).performClick();
        dialog.findViewById(R.id.speed_dlg_linear2).performClick();
        assertEquals(2, MainActivity.Selected3DMode);
        activity.onPause();
        MainActivity.Selected3DMode = 1;
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(2, MainActivity.Selected3DMode);
        MainActivity.Selected3DMode = 1;
    }

    /** Saves on the worker thread and returns the file that the viewer is asked to open. */
    static File save(Activity activity) throws Exception {
        // Confirm disables the arrows while the save runs.
        click(activity, R.id.btn_adjust_confirm);
        assertFalse(activity.findViewById(R.id.iv_arrow_left).isEnabled());
        Dialog progress = ShadowDialog.getLatestDialog();
        Intent viewer = null;
        // Polls every 20 ms, up to 1000 times or about 20 seconds, until the viewer has been
        // started and the progress dialog has closed; a start found early is kept.
        for (int i = 0; i < 1000 && (viewer == null || progress.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = viewer != null ? viewer : shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        // The first broadcast asks the media scanner about the same Uri the viewer opens; clearing
        // the broadcasts means the next save's get(0) is its own.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(viewer.getData(), scan.getData());
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        File file = new File(viewer.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "MakeIt3D"), file.getParentFile());
        // Files go to MakeIt3D in external storage, named M3Ds- followed by six number groups and
        // .jpg or .gif.
        assertTrue(file.getName().matches("M3Ds-\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.(jpg|gif)"));
        return file;
    }

    @Test
    public void saveWritesEachOutputType() throws Exception {
        // Grey left and dark right pictures; a shift of 10 px leaves 110 x 80 that both show.
        MainActivity activity = adjustPage(picture("l", 120, 80, (x, y) -> Color.rgb(220, 200, 40)), picture("r", 120, 80, (x, y) -> Color.rgb(10, 40, 90)));
        click(activity, R.id.iv_arrow_left);
        // Expected sizes per type: 0, 1 and 6 keep 110 x 80, 2 and 4 put the views side by side at
        // 220 x 80, 5 stacks them at 110 x 160, and 3 is a GIF checked on its own.
        int[][] sizes = { { 110, 80 }, { 110, 80 }, { 220, 80 }, null, { 220, 80 }, { 110, 160 }, { 110, 80 } };
        for (int type = 0; type < 7; type++) {
            MainActivity.Selected3DMode = type;
            File file = save(activity);
            activity.onPause();
            activity.onResume();
            if (type == 3) {
                byte[] gif = Files.readAllBytes(file.toPath());
                assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
                int frames = 0;
                // Frames are counted by their graphic control extension, the bytes 0x21 then 0xF9,
                // one per frame; the two temporary JPEGs must be gone once the GIF is built.
                for (int i = 0; i + 1 < gif.length; i++) {
                    frames += (gif[i] & 0xFF) == 0x21 && (gif[i + 1] & 0xFF) == 0xF9 ? 1 : 0;
                }
                assertEquals(2, frames);
                assertFalse(new File(file.getParentFile(), "MAKEIT3D_TEMP_L.jpg").exists());
                assertFalse(new File(file.getParentFile(), "MAKEIT3D_TEMP_R.jpg").exists());
            } else {
                Bitmap out = BitmapFactory.decodeFile(file.getPath());
                assertEquals(sizes[type][0], out.getWidth());
                assertEquals(sizes[type][1], out.getHeight());
                int first = out.getPixel(5, 0);
                // The second sample lies where the other view should be: x 115 in the right half
                // for types 2 and 4, y 100 in the lower half for type 5 and row 1 for type 6; for
                // the other types it is the same pixel as the first.
                int second = out.getPixel(type == 2 || type == 4 ? 115 : 5, type == 5 ? 100 : type == 6 ? 1 : 0);
                switch (type) {
                    // The left colour's grey goes to red and the right colour's grey to green and
                    // blue. With weights of 299, 587 and 114 per thousand, (220, 200, 40) gives
                    // 187740 / 1000 = 187 and (10, 40, 90) gives 36730 / 1000 = 36, both within 24
                    // of (191, 36, 36).
                    case 0:
                        assertNear(Color.rgb(191, 36, 36), first);
                        break;
                    // Red 220 comes from the left colour, and green 40 and blue 90 from the right
                    // one.
                    case 1:
                        assertNear(Color.rgb(220, 40, 90), first);
                        break;
                    case 6:
                        // JPEG blurs the colours of single rows; their brightness stays.
                        assertTrue(Color.green(first) > 150 && Color.green(second) < 80);
                        break;
                    // Type 4 is side by side with the right view first, so x 5 shows the right
                    // colour and x 115 the left.
                    case 4:
                        assertNear(Color.rgb(10, 40, 90), first);
                        assertNear(Color.rgb(220, 200, 40), second);
                        break;
                    // Types 2 and 5 put the left view first and the right one at the second sample
                    // point.
                    default:
                        assertNear(Color.rgb(220, 200, 40), first);
                        assertNear(Color.rgb(10, 40, 90), second);
                }
            }
            // The delete must succeed, which also shows that the file existed.
            assertTrue(file.delete());
        }
        MainActivity.Selected3DMode = 1;
        // With no viewer app the dialog closes and the controls come back.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Starts that no activity resolves now fail, so the poll below waits only for the dialog
        // to close, up to 500 rounds of 20 ms.
        click(activity, R.id.btn_adjust_confirm);
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertTrue(activity.findViewById(R.id.iv_arrow_left).isEnabled());
    }

    /**
     * Each channel may differ by less than 24, which leaves room for JPEG loss; the message shows
     * both colours in hex.
     */
    static void assertNear(int expected, int actual) {
        String message = Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 24);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 24);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    @Test
    public void saveScalesTheShiftToProcessingSizeAndAppliesItOnce() throws Exception {
        // 1700 px wide: the preview is sampled by 4, the saved picture by 2. The right picture's
        // bar stands 40 px further right, so one 10 px step on the preview lines the two up.
        Uri left = picture("l", 1700, 64, (x, y) -> x >= 800 && x < 1000 ? Color.WHITE : Color.BLACK);
        Uri right = picture("r", 1700, 64, (x, y) -> x >= 840 && x < 1040 ? Color.WHITE : Color.BLACK);
        MainActivity activity = adjustPage(left, right);
        // One 10 px step on the 425 px preview is 40 px in the 1700 px source and 20 px in the 850
        // px save, so the output is 850 - 20 = 830 wide; a shift applied twice would give 810.
        click(activity, R.id.iv_arrow_left);
        Bitmap out = BitmapFactory.decodeFile(save(activity).getPath());
        assertEquals(830, out.getWidth());
        // The left bar spans 800 to 1000, or 400 to 500 at half size; the right bar spans 840 to
        // 1040, or 420 to 520, and moved 20 left it lines up, so 406 and 494 fall inside it and
        // 380 outside.
        assertNear(Color.WHITE, out.getPixel(406, 16));
        assertNear(Color.WHITE, out.getPixel(494, 16));
        assertNear(Color.BLACK, out.getPixel(380, 16));
    }

    /**
     * The up arrow gives dy 10; onPause clears the preview and onResume draws it again with that
     * shift. Back then steps from the adjust page to the gallery page to the start page, and
     * finally finishes.
     */
    @Test
    public void backGoesFromAdjustToGalleryToMainAndResumeKeepsTheShift() throws Exception {
        Uri left = picture("l", 120, 80, bars);
        Uri right = picture("r", 120, 80, waves);
        MainActivity activity = adjustPage(left, right);
        click(activity, R.id.iv_arrow_up);
        activity.onPause();
        assertEquals(null, ((ImageView) activity.findViewById(R.id.iv_adjust_img1)).getDrawable());
        activity.onResume();
        assertPreview(activity, decoded(left), decoded(right), 0, 10);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_selgal).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.page_main).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
