/*
 * Downloads an image from a URL and decodes it scaled down to fit inside a given width and height.
 * The image is fetched twice. A first pass decodes only the header to learn the image size, and
 * the code derives an integer sample size from it. A second connection then decodes the pixels
 * with that sample size. Any failure is logged and the method returns null.
 */
package com.wellevik.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloader {
	/** 
     * Bitmap을 미리 지정한 사이즈로 리사이즈한다. 
     *  
     * @param urlString 불러올 이미지 url
     * @param width 1차적으로 조절 할 bitmap의 width
     * @param height 2차적으로 조절 할 bitmap의 height
     * 
     * @return 리사이즈된 Bitmap 
     */  
    public static Bitmap downloadBitmap(String urlString, final int width, final int height) {  
    	// Declared before the try block so the finally block can still close the streams after a
    	// failure.
    	URL myFileUrl = null ;  
        URLConnection conn = null ;  
        BufferedInputStream bufis = null ;  
        InputStream is = null ;  
        Bitmap myBitmap = null ;  
        int orgWidth=0, orgHeight=0, sampleSize=0 ;  
          
        BitmapFactory.Options factoryOptions = new BitmapFactory.Options() ;  
        // With this flag set, the first decode only fills outWidth and outHeight and returns no
        // bitmap, so no pixel memory is allocated.
        factoryOptions.inJustDecodeBounds = true ;  
          
        try  {  
            myFileUrl = new URL( urlString ) ;  
            conn = myFileUrl.openConnection();  
            conn.connect();  
            int nSize = conn.getContentLength() ;  
            // The buffer size is the reported content length, or the default size when the server
            // reports none (-1).
            bufis = new BufferedInputStream(conn.getInputStream() , nSize > 0 ? nSize : 8192 );  
              
            myBitmap = BitmapFactory.decodeStream( bufis, null, factoryOptions) ;  
              
            orgWidth = factoryOptions.outWidth ;  
            orgHeight = factoryOptions.outHeight ;  
              
            ImageSize imgSize = null ;  
            // Fits the image inside the box while keeping its aspect ratio, and the larger of the
            // two scale factors marks the limiting side. For example, with a 4000x3000 image and
            // an 800x800 box, wScale is 5 and hScale is 3.75, so the target becomes 800x600.
            if( orgWidth > width || orgHeight > height ) {  
                float wScale = (float) orgWidth / (float) width ;  
                float hScale = (float) orgHeight / (float) height ;  
                  
                if( wScale > hScale ) {  
                	imgSize = new ImageSize((int) (orgWidth/wScale), (int) (orgHeight/wScale));  
                } else {  
                	imgSize = new ImageSize((int) (orgWidth/hScale), (int) (orgHeight/hScale));  
                }  
            } else {  
            	imgSize = new ImageSize(orgWidth, orgHeight);  
            }  
              
            // The sample size divides the shorter original side by the matching target side and
            // rounds the result. Continuing the example, 3000 / 600 gives 5. Images that already
            // fit the box are decoded at full size.
            if( orgHeight > height || orgWidth > width) {  
                if ( orgWidth <= imgSize.width && orgHeight <= imgSize.height) {  
                    sampleSize = 1 ;  
                } else if ( orgWidth > orgHeight ) {  
                    sampleSize = Math.round( (float) orgHeight / (float) imgSize.height );  
                } else {  
                    sampleSize = Math.round( (float) orgWidth / (float) imgSize.width );  
                }  
            } else {  
                sampleSize = 1 ;  
            }  
              
            // The header read has consumed the first stream, so it is closed and the image is
            // fetched again for the real decode.
            bufis.close();
            conn = myFileUrl.openConnection();  
            conn.connect();  
              
            // The same options object is reused, so clearing the bounds-only flag is what makes
            // this second decode produce pixels.
            factoryOptions.inJustDecodeBounds = false ;  
            factoryOptions.inSampleSize = sampleSize ;  
            nSize = conn.getContentLength() ;  
            is = conn.getInputStream() ;  
            bufis = new BufferedInputStream( is, nSize > 0 ? nSize : 8192 );  
              
            myBitmap = BitmapFactory.decodeStream( bufis , null , factoryOptions ) ;  
              
        } catch (Exception ee) {  
        	Logger.e(ImageDownloader.class, ee);
            ee.printStackTrace() ;  
        } finally {  
            try {  
                if( bufis != null ) {  
                    if( is != null ) {  
                        is.close() ;  
                    }  
                    bufis.close() ;  
                }  
            } catch (IOException e) {
            	Logger.e(ImageDownloader.class, e);
            }  
        }  
          
        // Null when any step threw, because the bounds-only pass left myBitmap null before the
        // real decode could replace it.
        return myBitmap ;  
    }  
  
    /** 
     * width, height 값을 임시로 보관하기 위해 선언한 class 
     */  
    public static final class ImageSize {  
        /**
         * Plain mutable pair that the downloader uses for the target size computed from the box.
         */
        public int width = 0 ;  
        public int height = 0 ;  
          
        public ImageSize( int w, int h ) {  
            width = w ;  
            height = h ;  
        }  
    }  
}
