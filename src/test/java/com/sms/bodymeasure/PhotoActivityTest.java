/*
 * Drives PhotoActivity under Robolectric with JPEGs generated on the fly. Each test starts the
 * activity with an ACTION_VIEW Uri, then drains the paused AsyncTask executor and the main looper.
 * It then checks the shown bitmap, the requested orientation, the Ruler's geometry or the saved
 * file. photo() writes the test images into the app cache, the nested PhotoProvider serves content
 * Uris from its static fields, and touch() builds raw MotionEvents for the gestures. setUp routes
 * every AsyncTask to the shared executor, so loading and saving run only when runTasks asks for
 * them.
 */
package com.sms.bodymeasure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    /**
     * Flat test colours. assertColour lets each channel drift by less than 40, so the colours
     * still match after JPEG compression.
     */
    private static final int RED = Color.rgb(220, 30, 30);
    private static final int BLUE = Color.rgb(30, 30, 220);
    private static final int GREEN = Color.rgb(30, 160, 60);
    /**
     * Colours expected at pixel (5, 5) of the ruler face in its normal and switched states; RULER
     * is also expected wherever the ruler is drawn into a saved photo.
     */
    private static final int RULER = Color.rgb(0xFF, 0xD6, 0x00);
    private static final int RULER_INVERSE = Color.rgb(0x15, 0x65, 0xC0);

    /**
     * Holds every queued AsyncTask and runs none of them until runAll is called. This lets a test
     * look at the progress dialog while loading is still pending.
     */
    private final PausedExecutorService executor = new PausedExecutorService();

    @Before
    public void setUp() {
        // Must run before start(), because setting the activity up already queues its loading
        // task.
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    @Test
    public void opensFilePhotoDownSampledAndLocksOrientation() throws IOException {
        // A 1000×1000 single-colour photo with no EXIF tag, read through a file Uri.
        Uri uri = Uri.fromFile(photo("square.jpg", 1000, 1000, GREEN, GREEN, 0));
        PhotoActivity activity = start(uri);
        // The progress dialog is showing while the loading task still waits in the executor.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A square photo counts as landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The 320×470 screen asks for samples of 2 (screen) and 4 (1.5 times the screen): 4 wins.
        Bitmap shown = shownBitmap(activity);
        // 1000 / 4 = 250 on each side.
        assertEquals(250, shown.getWidth());
        assertEquals(250, shown.getHeight());
        // A successful load keeps the screen open, unlike each case in
        // closesWithoutAReadablePhoto.
        assertFalse(activity.isFinishing());

        // Reading the photo leaves no file open on it.
        assertEquals(0, openDescriptors(new File(uri.getPath())));
    }

    @Test
    public void opensContentPhotoWithMediaStoreRotation() throws IOException {
        // The static fields must be set before setupContentProvider, because the provider instance
        // that Robolectric creates reads them. The photo carries no EXIF tag, so any turn can come
        // only from the provider's orientation column.
        PhotoProvider.photo = photo("wide.jpg", 200, 100, RED, BLUE, 0);
        PhotoProvider.orientation = 90;
        // Registers the provider under the authority of the Uri below, so the activity's content
        // resolver reaches it.
        Robolectric.setupContentProvider(PhotoProvider.class, "com.sms.bodymeasure.test");
        PhotoActivity activity = start(Uri.parse("content://com.sms.bodymeasure.test/photo/1"));
        runTasks();

        // Stored wide, shown tall: the sides are swapped and the screen locks to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Bitmap shown = shownBitmap(activity);
        // The stored 200×100 photo is shown 100×200, with no sampling applied at this size.
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // Turned clockwise: the stored top half (red) is now the right half.
        assertColour(RED, shown.getPixel(90, 100));
        // x = 10, on the left, takes the stored bottom half.
        assertColour(BLUE, shown.getPixel(10, 100));
    }

    @Test
    public void turnsExifRotatedPhotosUpright() throws IOException {
        // The same wide photo as in the content test, but here the turn comes from the EXIF tag of
        // a plain file, with no provider involved.
        PhotoActivity turned90 = start(Uri.fromFile(photo("exif90.jpg", 200, 100, RED, BLUE,
                ExifInterface.ORIENTATION_ROTATE_90)));
        runTasks();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turned90.getRequestedOrientation());
        Bitmap shown = shownBitmap(turned90);
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());

        PhotoActivity turned180 = start(Uri.fromFile(photo("exif180.jpg", 200, 100, RED, BLUE,
                ExifInterface.ORIENTATION_ROTATE_180)));
        runTasks();
        // A half turn keeps the sides as they are, so the photo stays wide and the screen locks to
        // landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, turned180.getRequestedOrientation());
        shown = shownBitmap(turned180);
        assertEquals(200, shown.getWidth());
        // Upside down as stored, so the bottom half (blue) is shown on top.
        assertColour(BLUE, shown.getPixel(100, 10));
        assertColour(RED, shown.getPixel(100, 90));
    }

    @Test
    public void closesWithoutAReadablePhoto() throws IOException {
        // Calling create() alone is enough for the activity to finish when the intent holds no
        // data Uri.
        PhotoActivity noUri = Robolectric.buildActivity(PhotoActivity.class, new Intent()).create().get();
        assertTrue(noUri.isFinishing());

        // Missing: the size cannot be read.
        PhotoActivity missing = start(Uri.fromFile(new File(dir(), "missing.jpg")));
        runTasks();
        assertTrue(missing.isFinishing());

        // Not an image: the size pass gives nothing to decode.
        File text = new File(dir(), "text.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a photo".getBytes("UTF-8"));
        }
        // The file ends in .jpg but holds text.
        PhotoActivity unreadable = start(Uri.fromFile(text));
        runTasks();
        assertTrue(unreadable.isFinishing());
    }

    @Test
    public void rulerDragsPinchesTurnsAndResetsOnLayoutChange() throws IOException {
        // open() has already run the load, so the Ruler is laid out: centred, as wide as the view,
        // and not turned.
        PhotoActivity activity = open(photo("photo.jpg", 400, 400, GREEN, GREEN, 0));
        Ruler ruler = (Ruler) activity.findViewById(R.id.ruler);
        int w = ruler.getWidth();
        int h = ruler.getHeight();
        float width = ruler.getRulerWidth();
        assertEquals(w, width, 0f);
        // The expected centre uses integer halves of the view's size.
        assertEquals(new Point(w / 2, h / 2), ruler.getRulerCenter());

        // A one-finger drag moves the centre by the finger's offset, here 60 px down.
        drag(ruler, 0, 60);
        assertEquals(new Point(w / 2, h / 2 + 60), ruler.getRulerCenter());

        // Two fingers 100 px apart side by side end 200 px apart one above the other, their
        // midpoint moved by (20, 10): pan, zoom 2 and a quarter turn.
        twoFingers(ruler, 200, 200, 100, 200, 170, 310, 170, 110);
        // The centre moves by the drag's 60 px plus the pan of the fingers' midpoint from (150,
        // 200) to (170, 210), giving (+20, +70) in all.
        assertEquals(new Point(w / 2 + 20, h / 2 + 70), ruler.getRulerCenter());
        // The vector between the fingers goes from (-100, 0) to (0, -200): its angle rises by 90°
        // and its length doubles, which sets the rotation and the ruler width checked below.
        assertEquals(90f, ruler.getRulerRotation(), 0.01f);
        assertEquals(2 * width, ruler.getRulerWidth(), 1f);
        // The first child, the face, carries the same rotation as the ruler.
        assertEquals(90f, ruler.getChildAt(0).getRotation(), 0.01f);

        // Shrinking the height by 10 px forces a new layout. The new layout puts centre, rotation
        // and width back to their starting values.
        ruler.layout(ruler.getLeft(), ruler.getTop(), ruler.getRight(), ruler.getBottom() - 10);
        assertEquals(new Point(w / 2, (h - 10) / 2), ruler.getRulerCenter());
        assertEquals(0f, ruler.getRulerRotation(), 0f);
        assertEquals(width, ruler.getRulerWidth(), 0f);
    }

    @Test
    public void switchFlipsTheRulerFace() throws IOException {
        PhotoActivity activity = open(photo("photo.jpg", 400, 400, GREEN, GREEN, 0));
        Ruler ruler = (Ruler) activity.findViewById(R.id.ruler);
        ImageSwitcher face = (ImageSwitcher) ruler.getChildAt(0);
        // After setup the options menu has been built and holds the switch action.
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_switch));
        // The face switcher has both its in and out animations set.
        assertNotNull(face.getInAnimation());
        assertNotNull(face.getOutAnimation());
        assertColour(RULER, faceColour(face));

        // Each switch toggles isInverse and the face that is shown; a second switch returns to the
        // start.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_switch));
        assertTrue(ruler.isInverse());
        assertColour(RULER_INVERSE, faceColour(face));

        shadowOf(activity).clickMenuItem(R.id.action_switch);
        assertFalse(ruler.isInverse());
        assertColour(RULER, faceColour(face));
    }

    @Test
    public void saveDrawsTheRulerWhereItStands() throws IOException {
        // start() runs without runTasks, so the photo is still loading when save is tapped.
        PhotoActivity activity = start(Uri.fromFile(photo("photo.jpg", 400, 400, GREEN, GREEN, 0)));
        // A tap before the photo is shown saves nothing and keeps the screen open.
        activity.findViewById(R.id.save_button).performClick();
        // An early save neither leaves a dialog showing nor closes the screen.
        runTasks();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
        Ruler ruler = (Ruler) activity.findViewById(R.id.ruler);
        // Down 60 px, then a quarter turn about a fixed midpoint: the ruler stands upright.
        drag(ruler, 0, 60);
        // The fingers move from (200, 150) and (100, 150) to (150, 200) and (150, 100). The
        // midpoint stays at (150, 150) and the 100 px gap keeps its length, so only a quarter turn
        // applies.
        twoFingers(ruler, 200, 150, 100, 150, 150, 200, 150, 100);

        activity.findViewById(R.id.save_button).performClick();
        runTasks();

        // The saved picture goes into a BodyMeasure folder under the public Pictures directory.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "BodyMeasure").listFiles();
        assertEquals(1, saved.length);
        // Exactly one file, named only by digits with a .jpg extension.
        assertTrue(saved[0].getName().matches("\\d+\\.jpg"));
        assertEquals(activity.getString(R.string.picture_saved), ShadowToast.getTextOfLatestToast());
        // The first broadcast asks the media scanner to index exactly the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
        // A successful save closes the screen.
        assertTrue(activity.isFinishing());

        // The 320 px wide view shows the 400 px photo at 0.8, so the ruler stands 400 px long and
        // 40 px wide, centred 60 / 0.8 = 75 px below the photo's centre.
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream(saved[0]));
        // The picture is saved at the photo's full 400 px width, not the view's 320.
        assertEquals(400, out.getWidth());
        // Standing upright, the ruler spans y = 75 to 475 (cut off at 400) and x = 180 to 220, so
        // these three points fall on it.
        assertColour(RULER, out.getPixel(200, 275));
        assertColour(RULER, out.getPixel(200, 100));
        assertColour(RULER, out.getPixel(215, 390));
        // These points fall off it: above its top end at y = 75, and to the right or left of its
        // 40 px band.
        assertColour(GREEN, out.getPixel(200, 50));
        assertColour(GREEN, out.getPixel(230, 275));
        assertColour(GREEN, out.getPixel(100, 275));
    }

    @Test
    public void failedSaveSaysSoAndCloses() throws IOException {
        PhotoActivity activity = open(photo("photo.jpg", 400, 400, GREEN, GREEN, 0));
        // A plain file where the folder should be makes the write fail.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs gives createNewFile a parent directory to create the blocking file in.
        pictures.mkdirs();
        assertTrue(new File(pictures, "BodyMeasure").createNewFile());

        activity.findViewById(R.id.save_button).performClick();
        runTasks();

        // On failure the fail_to_save toast appears in place of picture_saved.
        assertEquals(activity.getString(R.string.fail_to_save), ShadowToast.getTextOfLatestToast());
        // No scanner broadcast is sent when nothing was written.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
        // A failed save closes the screen too.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upReturnsToTheLauncher() throws IOException {
        PhotoActivity activity = open(photo("photo.jpg", 400, 400, GREEN, GREEN, 0));
        // android.R.id.home is the action bar's Up item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));

        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), up.getComponent());
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity, so Up goes
        // back to it instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** Serves one photo and its MediaStore orientation for a content Uri. */
    public static class PhotoProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself. Only
         * opensContentPhotoWithMediaStoreRotation sets these fields.
         */
        static File photo;
        static int orientation;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its Uri or selection, gets a single row whose only value is
            // the orientation. MatrixCursor needs the row's length to match the projection, so
            // this serves only one-column queries.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {orientation});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens the same file, read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not served: insert returns null, and delete and update change no rows.
         */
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

    private static File dir() {
        // The app's cache directory, where the generated photos and the text file are written.
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    /** Writes a JPEG whose top half is one colour and bottom half another, with an EXIF orientation. */
    private static File photo(String name, int w, int h, int top, int bottom, int exif) throws IOException {
        // The whole bitmap is filled with top, then rows from h/2 down are painted with bottom.
        // For 200×100, rows 0–49 are top and rows 50–99 are bottom.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(top);
        Paint paint = new Paint();
        paint.setColor(bottom);
        new Canvas(bmp).drawRect(0, h / 2, w, h, paint);
        File file = new File(dir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the flat colours within assertColour's tolerance.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Zero writes no tag. Any other value is added after compress, by rewriting the file's
        // EXIF in place.
        if (exif != 0) {
            ExifInterface tags = new ExifInterface(file.getPath());
            tags.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exif));
            tags.saveAttributes();
        }
        return file;
    }

    private PhotoActivity start(Uri uri) {
        // setup() runs create, start, resume and makes the activity visible. When it returns, the
        // loading task is queued and the menu is built.
        return Robolectric.buildActivity(PhotoActivity.class, new Intent(Intent.ACTION_VIEW, uri))
                .setup().get();
    }

    private PhotoActivity open(File photo) {
        // start() and then a full drain of the tasks, so the photo is shown and the Ruler is laid
        // out.
        PhotoActivity activity = start(Uri.fromFile(photo));
        runTasks();
        return activity;
    }

    /** Runs the AsyncTasks and what they post until nothing is left. */
    private void runTasks() {
        // One pass can leave more work behind: the looper may run callbacks that queue further
        // tasks. The loop stops only after a pass in which runAll ran nothing.
        int ran;
        do {
            ran = executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (ran > 0);
    }

    /** Counts this process's file descriptors that are open on the file. */
    private static int openDescriptors(File file) throws IOException {
        // Each /proc/self/fd entry is a link to an open file, and canonical paths resolve those
        // links so that a descriptor can be matched to the file by path.
        String path = file.getCanonicalPath();
        int n = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(path)) {
                n++;
            }
        }
        return n;
    }

    private static Bitmap shownBitmap(PhotoActivity activity) {
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // The cast assumes that the image view holds a BitmapDrawable once loading is done.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static int faceColour(ImageSwitcher face) {
        ImageView shown = (ImageView) face.getCurrentView();
        // getCurrentView is the face now shown; its colour is read from the single pixel at (5,
        // 5).
        return ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(5, 5);
    }

    private static void assertColour(int expected, int actual) {
        // Each channel may differ by at most 39. The message shows both colours in hex when a
        // check fails.
        String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 40);
        assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 40);
        assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** One finger from the middle of the view, moved by (dx, dy) in two equal steps. */
    private static void drag(Ruler ruler, int dx, int dy) {
        float x = ruler.getWidth() / 2f;
        float y = ruler.getHeight() / 2f;
        touch(ruler, MotionEvent.ACTION_DOWN, x, y);
        touch(ruler, MotionEvent.ACTION_MOVE, x + dx / 2f, y + dy / 2f);
        touch(ruler, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(ruler, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers land at the first two x, y pairs, move together to the last two, and lift. */
    private static void twoFingers(Ruler ruler, float... xy) {
        // Pointer 0 goes down first, then pointer 1 joins. One MOVE carries both fingers to their
        // end points, after which pointer 1 lifts, and pointer 0 lifts last at its end position.
        touch(ruler, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(ruler, pointer(MotionEvent.ACTION_POINTER_DOWN), xy[0], xy[1], xy[2], xy[3]);
        touch(ruler, MotionEvent.ACTION_MOVE, xy[4], xy[5], xy[6], xy[7]);
        touch(ruler, pointer(MotionEvent.ACTION_POINTER_UP), xy[4], xy[5], xy[6], xy[7]);
        touch(ruler, MotionEvent.ACTION_UP, xy[4], xy[5]);
    }

    private static int pointer(int action) {
        // Sets the pointer index in the action to 1, so that the second finger is the one going
        // down or up.
        return action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Sends one event with a pointer for each x, y pair. */
    private static void touch(Ruler ruler, int action, float... xy) {
        // Builds n pointers from 2n coordinates. Ids run from 0 to n-1, in line with the index
        // that pointer() puts into the action.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each event takes one fresh uptime reading as both its down time and its event time.
        long t = SystemClock.uptimeMillis();
        // The event goes straight to the Ruler, not through the window, with x and y precision of
        // 1 and every other field set to zero.
        ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
