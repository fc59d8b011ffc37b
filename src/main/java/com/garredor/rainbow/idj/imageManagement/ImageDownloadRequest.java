/*
 * Downloads one image over HTTP on its own thread and reports to an ImageHandlerDelegate. run()
 * calls downloadFile, which signals the start, then decodes the response body into a Bitmap. Any
 * failure, including a body that decodes to nothing, is reported through
 * downloadHasFailedWithMessage and yields null, and run() reports success only for a non-null
 * bitmap. The nested FlushedInputStream makes skip() keep going when the wrapped stream skips
 * nothing.
 */
package com.garredor.rainbow.idj.imageManagement;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.Tools;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runnable object that can download an Image in background
 */
public class ImageDownloadRequest extends Thread {
	
	private String m_url;
	private ImageHandlerDelegate m_delegate;

	public ImageDownloadRequest(String p_url, ImageHandlerDelegate p_delegate) {
		m_url = p_url;
		m_delegate = p_delegate;
	}
	
	private Bitmap downloadFile(String url){ 
		
		// The delegate is told before any network work, so it hears of the start even when opening
		// the URL then fails.
		m_delegate.downloadHasStartedForUrl(m_url);
		
		if(Tools.isDebugBuild(Constantes.context)) System.out.println("IMG DL : "+m_url);

        Bitmap res = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
            conn.setDoInput(true);

            conn.connect();
            
            InputStream is = conn.getInputStream();
    		BufferedInputStream bis = new BufferedInputStream(is, 32*1024);
            
    		try {
                res = BitmapFactory.decodeStream(bis);
    		} catch(Exception e) {
    			// problem to decode image ...
    			res = null;
    		}

            // A null from decoding, whether from an empty body or unreadable data, becomes an
            // IOException so it takes the same failure path as network errors.
            if(res == null){
            	throw new IOException("Empty file");
            }
            
        } catch (IOException e) {
        	m_delegate.downloadHasFailedWithMessage(e.getLocalizedMessage(), m_url);
        	return null;
        } 
               
        return res;
    }
	
	@Override
	public void run() {
		Bitmap bitmap = downloadFile(m_url);
		if( bitmap != null) {
			m_delegate.downloadHasSucceeded(bitmap, m_url);
		}
	}
	
	/**
     * Input stream whose skip() reads a byte when the underlying stream skips nothing,
     * so that skipping only stops at the end of the stream
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // When in.skip returns 0, a single read() tells end of stream (-1, stop early) from
            // one more byte consumed. Example: n=10, in.skip gives 4, then 0 and read() returns a
            // byte (total 5), then in.skip(5) gives 5, for a total of 10.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int by = read();
                      if (by < 0) {
                          break;  // we reached EOF
                      } else {
                          bytesSkipped = 1; // we read one byte
                      }
               }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

}
