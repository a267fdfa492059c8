/*
 * Shows a picture from the launching Intent's data URI under a draggable Ruler, and saves the
 * picture with the ruler drawn onto it. onCreate closes the screen at once when no URI is given.
 * Otherwise decideOrientation reads the picture's size in the background, locks the screen to
 * portrait or landscape to match, and only then calls loadImage, which decodes a screen-sized
 * bitmap into mImg and the ImageView. The save button runs save() in the background, which maps
 * the ruler's on-screen center, rotation and width into bitmap pixels, draws the ruler onto a copy
 * and writes a JPEG.
 */
package com.sms.bodymeasure;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoActivity extends AdsPurchaseActivity implements View.OnClickListener {
    private ImageView mImgView;
    private Ruler mRuler;
    private Button mSaveBtn;
    
    /**
     * Set only once loading succeeds; the save button does nothing while it is null.
     */
    private Bitmap mImg;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri imgUri = intent.getData();
        if(imgUri == null) {
            finish();
            return;
        }
        
        setContentView(R.layout.activity_photo);
        setupActionBar();
        
        mImgView = (ImageView) findViewById(R.id.image);
        mRuler = (Ruler) findViewById(R.id.ruler);
        mSaveBtn = (Button) findViewById(R.id.save_button);
        
        decideOrientation(imgUri);
        
        mSaveBtn.setOnClickListener(this);
    }
    
    private void decideOrientation(Uri imgUri) {
        AsyncTask<Uri, Void, Boolean> task = new AsyncTask<Uri, Void, Boolean>() {
            ProgressDialog progress;
            boolean portrait;
            
            @Override
            protected Boolean doInBackground(Uri... imgUri) {
                try {
                    Point size = Util.getBitmapSize(PhotoActivity.this, imgUri[0]);
                    // The size already has the recorded rotation applied; a square picture counts
                    // as landscape.
                    portrait = size.y > size.x;
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
            
            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(PhotoActivity.this, "", getString(R.string.loading));
                // Not cancelable: the next step runs only from onPostExecute.
                progress.setCancelable(false);
            }
            
            @Override
            protected void onPostExecute(Boolean res) {
                progress.dismiss();
                if(res == false) {
                    PhotoActivity.this.finish();
                } else {
                    if(portrait) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    // Decoding waits until the orientation has been requested, and reads the URI
                    // from the Intent again.
                    loadImage(getIntent().getData());
                }
            }
        };
        task.execute(imgUri);
    }

    private void loadImage(Uri imgUri) {
        AsyncTask<Uri, Void, Bitmap> task = new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Uri... imgUri) {
                Point size = Util.getScreenSize(PhotoActivity.this);
                Bitmap bmp = null;
                try {
                    // Targets the screen size with a hard cap of 1.5 times it; on a 1080x1920
                    // screen the cap is 1620x2880.
                    bmp = Util.decodeFromUri(PhotoActivity.this, imgUri[0],
                            size.x, size.y, size.x * 3 / 2, size.y * 3 / 2);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                return bmp;
            }
            
            @Override
            protected void onPostExecute(Bitmap bmp) {
                // The user may already have left the screen, in which case the bitmap is
                // discarded.
                if(isFinishing()) {
                    return;
                }
                if(bmp == null) {
                    finish();
                } else {
                    mImgView.setImageBitmap(bmp);
                    mImg = bmp;
                }
            }
        };
        task.execute(imgUri);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_activity_action, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            return true;
        case R.id.action_switch:
            // Flips the ruler between its two drawables; save() reads isInverse() to draw the
            // matching one.
            mRuler.inverse();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onClick(View v) {
        // Until the photo is shown there is nothing to save.
        if(v == mSaveBtn && mImg != null) {
            AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                ProgressDialog progress;
                @Override
                protected String doInBackground(Void... param) {
                    return save();
                }
                @Override
                protected void onPreExecute() {
                    progress = ProgressDialog.show(PhotoActivity.this, "", getString(R.string.saving));
                    progress.setCancelable(false);
                }
                @Override
                protected void onPostExecute(String res) {
                    progress.dismiss();
                    if(res == null) {
                        Toast.makeText(PhotoActivity.this, getString(R.string.fail_to_save), Toast.LENGTH_SHORT).show();
                    } else {
                        Uri uri = Uri.parse("file://" + res);
                        Toast.makeText(PhotoActivity.this, getString(R.string.picture_saved), Toast.LENGTH_SHORT).show();
                        // The media scanner is told about the new file so it appears in galleries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                    // The screen closes whether or not saving succeeded.
                    finish();
                }
            };
            task.execute();
        }
    }
    
    private String save() {
        // Drawn on a mutable ARGB_8888 copy, so the displayed bitmap is left as it is.
        Bitmap output = mImg.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(output);
        
        Bitmap ruler = BitmapFactory.decodeResource(getResources(),
                mRuler.isInverse() ? R.drawable.measure_inverse : R.drawable.measure);
        
        int bmpWidth = output.getWidth();
        int bmpHeight = output.getHeight();
        int viewWidth = mRuler.getWidth();
        int viewHeight = mRuler.getHeight();
        
        float viewScale;
        int toleranceX = 0;
        int toleranceY = 0;
        
        // The picture is treated as fitted inside a view the size of the Ruler and centered, so
        // one axis fills the view and the other leaves two equal bands; the tolerance is half a
        // band, in bitmap pixels. For a 2000x1000 bitmap in a 1000x1000 view, imgRatio 2 > 1,
        // viewScale is 0.5 and toleranceY = (1000 - 500) / 2 / 0.5 = 500.
        float imgRatio = (float) bmpWidth / bmpHeight;
        float viewRatio = (float) viewWidth / viewHeight;
        if(imgRatio > viewRatio) {
            viewScale = (float) viewWidth / bmpWidth;
            toleranceY = (int) ((viewHeight - viewWidth / imgRatio) / 2 / viewScale);
        } else {
            viewScale = (float) viewHeight / bmpHeight;
            toleranceX = (int) ((viewWidth - viewHeight * imgRatio) / 2 / viewScale);
        }
        
        // On-screen ruler width per ruler-bitmap pixel, divided by viewScale to get picture pixels
        // per ruler pixel.
        float scale = mRuler.getRulerWidth() / ruler.getWidth()
                / viewScale;
        
        // Pre-concatenation applies the steps in reverse order: the ruler is centered on the
        // origin, scaled, rotated like the view, and then moved to its center in picture
        // coordinates.
        Matrix m = new Matrix();
        // The view position divided by viewScale, minus the band; in the example above, a center
        // at view y 250 maps to 250 / 0.5 - 500 = 0, the picture's top edge.
        Point offset = mRuler.getRulerCenter();
        m.preTranslate(- toleranceX + offset.x / viewScale,
                - toleranceY + offset.y / viewScale);
        m.preRotate(mRuler.getRulerRotation());
        m.preScale(scale, scale);
        m.preTranslate(-ruler.getWidth() / 2, -ruler.getHeight() / 2);
        c.drawBitmap(ruler, m, null);
        
        File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Pictures go into a BodyMeasure folder under the shared Pictures directory, created on
        // the first save.
        File saveDir = new File(dir, "BodyMeasure");
        if(!saveDir.exists()) {
            saveDir.mkdirs();
        }
        
        // Named after the current time in milliseconds.
        String filename = System.currentTimeMillis() + ".jpg";
        File file = new File(saveDir, filename);
        
        try {
            FileOutputStream out = new FileOutputStream(file.toString());
            // JPEG at quality 100; the absolute path is returned for the scanner, or null after an
            // IOException so the caller shows the failure toast.
            output.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
