/*
 * Decodes a drawable resource in two passes, first its bounds only and then the pixels at a
 * power-of-two subsample picked by sampleSize, so large backgrounds are not decoded at full size.
 */
package fr.NortaLia.Quran.Audio;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a screen's background image, decoded no larger than needed for the view.
 */
final class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Decodes drawableRes subsampled to the view's size (the screen's size while the view is not
     * laid out yet) and sets it on imageView. A drawable that is not a bitmap is set as it is.
     */
    static void loadImage(final ImageView imageView, final Resources resources, final int drawableRes) {
        int width = imageView.getWidth();
        int height = imageView.getHeight();

        // Before layout the view reports 0x0, which would let sampleSize grow without a bound on
        // the target, so the display size is used as the target instead.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = resources.getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeResource(resources, drawableRes, options);

        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableRes, options);

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(drawableRes);
        }
    }

    /**
     * The largest power of two that keeps the image at least as large as the target on both sides:
     * 2000x1000 into 500x400 gives 2 (1000x500).
     */
    static int sampleSize(final int imageWidth, final int imageHeight, final int targetWidth, final int targetHeight) {
        // An unreadable image reports -1 sizes from the bounds pass, which keeps the result at 1.
        int sampleSize = 1;

        // Trace for 2000x1000 into 500x400: 2 gives 1000x500, large enough on both sides; 4 would
        // give 500x250, too short, so the loop stops at 2.
        while (imageWidth / (sampleSize * 2) >= targetWidth && imageHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
