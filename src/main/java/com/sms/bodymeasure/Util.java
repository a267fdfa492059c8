/*
 * Static helpers for loading pictures from content or file URIs at a bounded size, with their
 * recorded rotation applied. Size queries decode only the bounds, and getOrientation supplies the
 * rotation in degrees from the media store or from EXIF. getBitmapSize and decodeFromUri both swap
 * width and height for quarter turns, so callers see the upright size. decodeFromUri picks a
 * power-of-two sample size from two targets, decodes the picture and then rotates its pixels.
 */
package com.sms.bodymeasure;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Util {
    /**
     * Returns 1 when the image already fits; otherwise doubles while both halved sides stay above
     * the targets. For 3000x4000 against 1080x1920, the halves 1500 and 2000 exceed both targets,
     * giving 2; at 2 the halved height 1000 no longer exceeds 1920, so 2 is returned.
     */
    public static int calculateInSampleSize(int width, int height, int lwidth, int lheight) {
        // Raw height and width of image
        int inSampleSize = 1;

        if (height > lheight || width > lwidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > lheight
                    && (halfWidth / inSampleSize) > lwidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /**
     * Smallest power of two after which both sides are at most the limits; 3000x4000 against
     * 1620x2880 needs 2, since 1500 and 2000 then fit.
     */
    public static int calculateMinInSampleSize(int width, int height, int lwidth, int lheight) {
        int inSampleSize = 1;
        while(width / inSampleSize > lwidth || height / inSampleSize > lheight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
    
    public static Bitmap decodeFromUri(Context context, Uri uri, int lwidth, int lheight, int limitwidth, int limitheight) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, opt);
        // The bounds pass consumes the stream, so a fresh one is opened for the real decode.
        close(in);
        
        int degree = Util.getOrientation(context, uri);
        
        int width = opt.outWidth;
        int height = opt.outHeight;
        // Swapped for quarter turns so sampling compares the upright size with the screen-shaped
        // targets.
        if(degree == 90 || degree == 270) {
            int tmp = width;
            width = height;
            height = tmp;
        }
        // The larger factor wins, so the result stays close to the target and also within the hard
        // limit.
        opt.inSampleSize = Math.max(calculateInSampleSize(width, height, lwidth, lheight),
                calculateMinInSampleSize(width, height, limitwidth, limitheight));
        opt.inJustDecodeBounds = false;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bmp = BitmapFactory.decodeStream(in, null, opt);
        close(in);
        // Quarter and half turns are written into the pixels; filtering smooths the resample.
        if(degree == 90 || degree == 180 || degree == 270) {
            Matrix m = new Matrix();
            m.preRotate(degree);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        }
        return bmp;
    }
    
    public static Point getBitmapSize(Context context, Uri uri) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, opt);
        close(in);
        Point p = new Point();
        p.x = opt.outWidth;
        p.y = opt.outHeight;
        
        int degree = Util.getOrientation(context, uri);
        if(degree == 90 || degree == 270) {
            int tmp = p.x;
            p.x = p.y;
            p.y = tmp;
        }
        
        return p;
    }
    
    public static int getOrientation(Context context, Uri photoUri) {
        String scheme = photoUri.getScheme();
        
        // Content URIs use the media store's orientation column and need exactly one row; a
        // missing cursor or any other row count means 0.
        if("content".equals(scheme)) {
            Cursor c = context.getContentResolver().query(photoUri,
                    new String[] {
                        MediaStore.Images.ImageColumns.ORIENTATION
                    }, null, null, null);
            if ( c == null ) {
                return 0;
            }
            if ( c.getCount() != 1 ) {
                c.close();
        		return 0;
        	}
            c.moveToFirst();
            int orientation = c.getInt(0);
            c.close();
            return orientation;
        } else if("file".equals(scheme)) {
        	String path = photoUri.getPath();
        	try {
        		ExifInterface exif = new ExifInterface(path);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                return exifToDegrees(rotation);
            } catch (IOException e) {
            	e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Only the three pure rotation tags map to degrees; mirrored and transposed orientations fall
     * back to 0.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;    
    }
    
    private static void close(InputStream in) {
        // Null is accepted, and a failure to close is only logged.
        if(in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        // Fills the Point with the default display's size in pixels.
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
