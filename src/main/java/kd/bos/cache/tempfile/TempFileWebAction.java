/*
 * Serves cached temporary files over HTTP. print and download both take the common temp file
 * cache, require it to implement TempFileCacheDownloadable, and pass the request to
 * download(request). A null result becomes a JSON NotFound body written by writeResponseJson.
 * Otherwise the Content stream is copied into the response, as an inline PDF in print and as an
 * attachment in download. testPut stores request text and returns its URL, and remove returns a
 * fixed success body.
 */
package kd.bos.cache.tempfile;

import com.google.common.io.ByteStreams;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.Base64;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TempFileWebAction {

	/**
	 * Shared logger; copy failures in print and download are recorded here instead of being
	 * thrown.
	 */
	private static Log log = LogFactory.getLog(TempFileWebAction.class); 
	
    public void print(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	// Set before the lookup, so on the NotFound path writeResponseJson replaces it with
    	// text/json.
    	response.setContentType("application/pdf");
    	
    	TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// A cache that cannot serve downloads fails the request with a RuntimeException before
		// anything is written to the response.
		if (!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
		TempFileCacheDownloadable.Content content = downloader.download(request);
		
		if (content == null) {
			String result = "{\"success\":\"false\",\"errorCode\":\"NotFound\"}";
			writeResponseJson(response, result);		
			return;
		}
		else {
			try {
				// URLEncoder form-encodes, so spaces become '+': "a b.pdf" is sent as "a+b.pdf" in
				// both the filename and filename* parameters.
				String encodeFileName = URLEncoder.encode(content.getFilename(), "UTF-8");
				String contentValue = String.format("inline; filename=\"%s\";filename*=utf-8''%s",
						encodeFileName, encodeFileName);
				response.setHeader("Content-Disposition", contentValue);
				
	        	OutputStream out = new BufferedOutputStream(response.getOutputStream());
	        	// An IOException from the copy or the closes is logged with the request URI and
	        	// query string and not rethrown, so the caller sees a normal return.
	        	ByteStreams.copy(content.getInputStream(), out);
	        	out.flush();
	        	out.close();
	        	content.getInputStream().close();
			}
			catch(IOException e) {
				log.error(String.format("erro when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
			}
		}    
    };
    
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		if (!(cache instanceof TempFileCacheDownloadable)) {
			throw new RuntimeException(cache.getClass().getName() + " must implements " + TempFileCacheDownloadable.class.getName());
		}
		TempFileCacheDownloadable downloader = (TempFileCacheDownloadable)cache;
		TempFileCacheDownloadable.Content content = downloader.download(request);
		if (content == null) {
			String result = "{\"success\":\"false\",\"errorCode\":\"NotFound\"}";
			writeResponseJson(response, result);
			return;
		}
		else {
			response.setCharacterEncoding("UTF-8");
	        response.setContentType("application/octet-stream");
	        
	        String fileName = content.getFilename();
	        String agent = request.getHeader("USER-AGENT");
	        // The header is lower-cased and "firefox" must appear after the first character; a
	        // missing header uses the filename* branch.
	        boolean isFireFox = (agent != null && (agent.toLowerCase().indexOf("firefox")) > 0);
	        if (isFireFox) {
	            // Firefox gets the file name as a Base64 encoded-word
	            String rFileName = "=?UTF-8?B?" + (new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8")))) + "?=";
	            response.addHeader("Content-Disposition", "attachment;filename="+ rFileName);
	        } else {
	            String rFileName = URLEncoder.encode(fileName, "UTF-8");
	            // addHeader appends rather than replaces, so any Content-Disposition header set
	            // earlier stays alongside this one.
	            response.addHeader("Content-Disposition", "attachment;filename*=UTF-8''" + rFileName);
	        }
	        
			try {
	        	OutputStream out = new BufferedOutputStream(response.getOutputStream());
	        	ByteStreams.copy(content.getInputStream(), out);
	        	out.flush();
	        	out.close();
	        	content.getInputStream().close();
			}
			catch(IOException e) {
				log.error(String.format("erro when download %s", request.getRequestURI() + "?" + request.getQueryString()), e);
			}
		}    
    };
    
	public void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
        response.setContentType("text/json;charset=utf-8");
        // Closing the writer also closes the response stream, so nothing can be written after this
        // call.
        OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()), "utf-8");
        writer.write(result.toString());
        writer.flush();
        writer.close();
    }
	
	public void testPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String content = request.getParameter("content");
		String filename = request.getParameter("filename");
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// getBytes() uses the platform default charset, and the lifetime argument is 300 * 1000 =
		// 300000. A missing content parameter throws NullPointerException here.
		String url = cache.saveAsUrl(filename, content.getBytes(), 300 * 1000);
		String result = "{\"success\":\"true\",\"url\":\"" + url + "\"}";
		writeResponseJson(response, result);
	}
	
	public void remove(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The request is not read, and the answer is always this body.
		String result = "{\"status\":\"success\"}";
		writeResponseJson(response, result);
	}
}
