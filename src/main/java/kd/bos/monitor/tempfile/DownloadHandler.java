/*
 * Streams a file from the shared temp-file cache to the client as an attachment. The request
 * parameters go to the cache's download method, and the cache must implement
 * TempFileCacheDownloadable. When no content comes back, a JSON NotFound body is written instead.
 * Otherwise the filename is encoded for the client's browser, the declared length is sent, and the
 * content is copied to the response body. Every non-IO failure reaches the caller wrapped in an
 * IOException.
 */
package kd.bos.monitor.tempfile;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.AbstractHttpHandler;

public class DownloadHandler extends AbstractHttpHandler {

    private static Log log = LogFactory.getLog(DownloadHandler.class);

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);

        try {

            TempFileCache  cache=CacheFactory.getCommonCacheFactory().getTempFileCache();
            if(!(cache instanceof  TempFileCacheDownloadable)){
            	// This RuntimeException is caught below and rethrown inside an IOException.
            	throw new RuntimeException(cache.getClass().getName()+" must implements "+ TempFileCacheDownloadable.class.getName());
			}
            TempFileCacheDownloadable downloader=(TempFileCacheDownloadable)cache;
			TempFileCacheDownloadable.Content content=downloader.download(params);
			
			if(content==null){
				String result="{\"success\":\"false\",\"errorCode\":\"NotFound\"}";
				writeHtml(result,exchange);
				return;
			}
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            
            String fileName = content.getFilename();
			String agent = exchange.getRequestHeaders().getFirst("USER-AGENT");
			// The lowercased User-Agent is searched, so any casing of "firefox" after the first
			// character counts.
			boolean isFireFox = agent != null && agent.toLowerCase().indexOf("firefox") > 0;
			String rFileName ;
			if(isFireFox){
				// Firefox receives an encoded word, "=?UTF-8?B?" plus the Base64 of the name's
				// UTF-8 bytes plus "?="; other browsers get URL encoding, in which spaces become
				// "+".
				rFileName = "=?UTF-8?B?" + new String(Base64.getEncoder().encode(fileName.getBytes("UTF-8"))) + "?=";
			}else{
				rFileName =URLEncoder.encode(fileName, "UTF-8");
			}
            exchange.getResponseHeaders().add("Content-Disposition", "attachment;filename=" + rFileName);
            // The declared length comes from the cache content, so the bytes copied below must
            // match it.
            exchange.sendResponseHeaders(200, content.getLength());
            try {
            	OutputStream out = exchange.getResponseBody();
				// Both streams wrap the same response body, so closing the buffered stream also
				// closes the underlying one.
				BufferedOutputStream bos = new BufferedOutputStream(exchange.getResponseBody());
				ByteStreams.copy(content.getInputStream(), bos);
				bos.flush();
				bos.close();
				out.flush();
				out.close();
			} catch (IOException e) {
				// A copy failure is logged and the exchange is closed, leaving the response incomplete.
				log.error(String.format("erro when download %s",exchange.getRequestURI()),e);
				exchange.close();
				return;
			}
        } catch (Exception e) {
            // IOExceptions pass through unchanged; anything else is wrapped so callers see only
            // IOException.
            if(e instanceof  IOException){
                throw (IOException) e;
            }
            throw new IOException(e);
        }

    }
}
