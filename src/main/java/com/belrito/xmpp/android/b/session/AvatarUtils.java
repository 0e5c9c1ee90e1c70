/*
 * Turns raw avatar image bytes into a small PNG. toPngBytes calls decodeScaledBitmap. That method
 * first reads only the image bounds through getSampleFactor and computeSampleFactor to pick a
 * power-of-two sampling factor. It then decodes the same bytes again with that factor through
 * decodeSampled, and shrinks the result to 96 by 96 pixels when both sides are still larger. Each
 * pass opens its own stream over the byte array, because the bounds-only decode reads its stream
 * to the end.
 */
package com.belrito.xmpp.android.b.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belrito.android.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class providing utility methods for encoding avatar images.
 */
public class AvatarUtils
{
    private final static String TAG = Logger.getClassTag(AvatarUtils.class);

    public static byte[] toPngBytes(byte[] avatarbytes)
    {
        // Null input returns null; if the bytes cannot be decoded into a bitmap, the original
        // bytes are returned unchanged rather than null.
        byte[] tempbytes = null;
        if (avatarbytes != null)
        {
            Bitmap avatar = decodeScaledBitmap(avatarbytes);
            if (avatar != null)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                avatar.compress(Bitmap.CompressFormat.PNG, 100, baos);
                tempbytes = baos.toByteArray();
                try
                {
                    baos.close();
                }
                catch (IOException e)
                {
                    Logger.logException(TAG, "", e);
                }
            }
            else
            {
                tempbytes = avatarbytes;
            }
        }
        return tempbytes;
    }

    public static Bitmap decodeScaledBitmap(byte[] avatarbytes)
    {
        Bitmap scaledBitmap = null;
        if (avatarbytes != null)
        {
            try
            {
                ByteArrayInputStream fis = new ByteArrayInputStream(avatarbytes);
                int resizeFactor = getSampleFactor(fis);
                fis.close();
                ByteArrayInputStream bis = new ByteArrayInputStream(avatarbytes);
                scaledBitmap = AvatarUtils.decodeSampled(resizeFactor, bis);
                bis.close();
                if (scaledBitmap != null)
                {
                    // Only when both sides exceed 96 is the bitmap forced to exactly 96 by 96,
                    // ignoring its aspect ratio; a sampled bitmap of 125 by 75 is kept as it is.
                    if ((scaledBitmap.getHeight() > 96) && (scaledBitmap.getWidth() > 96))
                    {
                        scaledBitmap = Bitmap.createScaledBitmap(scaledBitmap, 96, 96, false);
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception is logged and swallowed; the caller gets whatever bitmap had been
                // decoded so far, or null.
                Logger.logException(TAG, "", e);
            }
        }
        return scaledBitmap;
    }

    public static Bitmap decodeSampled(int resizeFactor, InputStream inputStream)
    throws Exception
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = resizeFactor;
        // Decode bitmap with inSampleSize set
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    public static int getSampleFactor(InputStream inputStream)
    throws Exception
    {
        // The target is 192, twice the final 96-pixel size: sampling only halves a side that is
        // above 192, so a side that gets sampled always stays above 96.
        int avatarSize = 2 * 96;
        int factor = computeSampleFactor(inputStream, avatarSize, avatarSize);
        return factor;
    }

    /**
     * Computes the SampleSize factor based on the desired height and width.
     *
     * @return a shrink factor that is a power of 2.
     */
    public static int computeSampleFactor(InputStream inputStream, int desireHeight, int desireWidth)
    throws Exception
    {
        int factor = 1;
        // Decode only the bounds to read the dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        int downScaleHeight = options.outHeight;
        int downScaleWidth = options.outWidth;
        // Only the larger side drives the factor, and a square image takes the width branch.
        // Example: a 1000 by 600 image halves its width to 500, 250, then 125, giving factor 8 and
        // a decoded size of about 125 by 75. An image whose larger side is already within the
        // target keeps factor 1.
        if (downScaleHeight > downScaleWidth)
        {
            while (downScaleHeight > desireHeight)
            {
                downScaleHeight /= 2;
                factor *= 2;
            }
        }
        else
        {
            while (downScaleWidth > desireWidth)
            {
                downScaleWidth /= 2;
                factor *= 2;
            }
        }
        return factor;
    }
}
