/*
 * Gives a file server client two ways in: uploads go over a Netty TCP client, while delete,
 * download, streaming, preview and zipped batch downloads are HTTP GETs against a base URL read
 * from a system property. Subclasses choose the config keys and can switch on authentication by
 * overriding needAuth, authUserName and authPassWord. When auth is on, setCookie and upload call
 * getTicket, which keeps one ticket in a shared time-cached map under the key "ticket" and logs in
 * again only on a cache miss. Preview sends Word, PowerPoint and Excel files through a conversion
 * service and fetches every other file directly. Batch download walks the request's file and
 * directory tree and writes one zip entry per file.
 */
package kd.bos.fileservice.impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.HeaderUtil;
import kd.bos.fileservice.utils.ParameterUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses pass property names, not values, to the constructors and inherit every request method
 * unchanged.
 */
public abstract class AbstractFileService implements FileService {

	/**
	 * Built once in the constructor from the TCP URL property and used only by upload(FileItem).
	 */
	private NettyFileClient client;
	/**
	 * Read as seconds, because upload passes it to handler.getValue with TimeUnit.SECONDS.
	 */
	private int uploadTimeout;
	/**
	 * Base of every HTTP request; both constructors throw if it is blank, so later code never
	 * checks it for null.
	 */
	private String httpUrlPrefix;
	/**
	 * Set only by the four-argument constructor, so it stays null after the three-argument one and
	 * office previews then return an error map.
	 */
	private String previewUrlPrefix;
	private static Logger logger = LoggerFactory.getLogger(AbstractFileService.class);
	/**
	 * Holds at most the cached ticket; both constructors replace this initial instance with one
	 * whose timeout comes from fileserver.ticket.cache.timeout.
	 */
	private TimeCachedMap<String> map = new TimeCachedMap<>(3000);

	/**
	 * The client is built first, so a missing TCP URL property fails before the HTTP prefix is
	 * checked.
	 */
	public AbstractFileService(String serverTcpUrlConfigKey, String serverHttpUrlConfigKey,String serverPreviewUrlConfigKey,int uploadTimeout) {
		this.uploadTimeout = uploadTimeout;
		this.client = getClient(serverTcpUrlConfigKey);
		this.httpUrlPrefix = System.getProperty(serverHttpUrlConfigKey);
		this.previewUrlPrefix = System.getProperty(serverPreviewUrlConfigKey);
		if (isEmpty(httpUrlPrefix)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
		}

		// Integer.valueOf throws NumberFormatException if the property is set to a non-numeric
		// value.
		map = new TimeCachedMap<String>(Integer.valueOf(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}
	
	/**
	 * Same as the four-argument constructor but without a preview URL, so preview of office files
	 * reports an error instead of converting.
	 */
	public AbstractFileService(String serverTcpUrlConfigKey, String serverHttpUrlConfigKey,int uploadTimeout) {
		this.uploadTimeout = uploadTimeout;
		this.client = getClient(serverTcpUrlConfigKey);
		this.httpUrlPrefix = System.getProperty(serverHttpUrlConfigKey);
		if (isEmpty(httpUrlPrefix)) {
			throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + httpUrlPrefix + " is required");
		}

		map = new TimeCachedMap<String>(Integer.valueOf(System.getProperty("fileserver.ticket.cache.timeout", "3000")));
	}

	/**
	 * Whitespace-only counts as empty, e.g. "  " gives true.
	 */
	private boolean isEmpty(String str) {
		return str == null ? true : str.trim().length() == 0;
	}

	private boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Each service instance gets its own client; an absent or blank property makes construction
	 * fail.
	 */
	private NettyFileClient getClient(String key) {
		String tcpUrl = System.getProperty(key);
		if (isEmpty(tcpUrl))
			throw new KDException(BosErrorCode.fileServerNotConfigured, "server " + key + " is required");
		return new NettyFileClient(tcpUrl);
	}

	/**
	 * 是否使用鉴权
	 */
	protected boolean needAuth() {
		// With the default false, setCookie adds no header and upload sends no ticket; a subclass
		// overrides this to turn authentication on.
		return false;
	}

	/**
	 * 认证用户名
	 */
	protected String authUserName() {
		// Read only by getTicket, which runs only when needAuth returns true.
		return null;
	}

	/**
	 * 认证密码
	 */
	protected String authPassWord() {
		return null;
	}

	/**
	 * Serves the cached ticket if one is present; otherwise it logs in with the credentials,
	 * caches the response body as the ticket and returns it.
	 */
	protected String getTicket() {
		String ticketStr = "ticket";
		String ticket = map.get(ticketStr);
		if (ticket != null) {
			return ticket;
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		InputStream in = null;
		try {
			String uri = httpUrlPrefix + "/login/getTicket.do";
			get.setURI(new URI(uri));
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal");
		}

		try {
			// Credentials travel as two separate Cookie headers, one per value.
			get.addHeader("Cookie", "userName=" + authUserName());
			get.addHeader("Cookie", "passWord=" + authPassWord());
			HttpResponse response = null;
			response = httpClient.execute(get);
			in = response.getEntity().getContent();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte b[] = new byte[1024];
			int length = 0;
			while ((length = in.read(b)) != -1) {
				bos.write(b, 0, length);
			}
			// The whole body, decoded with the platform default charset, is taken as the ticket.
			ticket = new String(bos.toByteArray());
			// The server marks rejected credentials with the exact body "error"; this KDException
			// passes through the catch below unchanged.
			if ("error".equals(ticket)) {
				throw new KDException(BosErrorCode.getTicketFailed, "get ticket failed : unauthourize user/password");
			}
			// Only a good ticket is cached, so after a failure the next call tries to log in
			// again.
			map.put(ticketStr, ticket);
			return ticket;
		} catch (Exception e) {
			if (e instanceof KDException) {// 如果是用户名密码错误，希望抛出清晰的错误信息，防止被覆盖
				throw (KDException) e;
			}
			throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal:");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Uploads items in array order; if the third of three fails with KDException, the first two
	 * returned URLs are deleted and the original exception is rethrown. Only KDException starts
	 * this rollback, which covers send failures because upload(FileItem) wraps them in
	 * KDException.
	 */
	@Override
	public List<String> upload(FileItem[] fileItems) {

		List<String> list = new ArrayList<String>(fileItems.length);
		try {
			for (FileItem item : fileItems) {
				list.add(upload(item));
			}
			return list;
		} catch (KDException e) {
			// A failed delete is logged and skipped so the remaining URLs are still removed.
			for (String url : list) {
				try {
					delete(url);
				} catch (KDException e2) {
					// 如果失败了，记录log，不影响流程
					logger.error(e.getMessage(), e);
					logger.error("Fail delete url when post error.", e2);
				}
			}
			throw e;
		}
	}

	/**
	 * Sends the path as a query parameter to removeImage.do; only a transport failure raises an
	 * error, since the response is never inspected.
	 */
	@Override
	public void delete(String path) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		InputStream in = null;
		try {
			// 设置cookie
			setCookie(get);
			// Form-encoding keeps reserved characters from breaking the query, e.g. "a&b c"
			// becomes "a%26b+c".
			path = URLEncoder.encode(path,"utf-8");
			String uri = httpUrlPrefix + "/file/removeImage.do?path=" + path;
			get.setURI(new URI(uri));
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e; 
			}		
			throw new KDException(BosErrorCode.deleteFailed, "delete failed for url illegal:"+path);
		}
		try {
			httpClient.execute(get);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.deleteFailed, "delete " + path + "error");
		} finally {
			// Each call creates its own client, so its connection manager is shut down here
			// whether or not the request succeeded.
			httpClient.getConnectionManager().shutdown();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Called before each request URI is built, so a ticket failure surfaces as the KDException
	 * that the callers' catch blocks rethrow unchanged.
	 */
	private void setCookie(HttpGet get) {
		if (needAuth()) {// 需要鉴权，则从服务器获取ticket
			String ticket = getTicket();
			get.addHeader("Cookie", "ticket=" + ticket);
		}
	}

	@Override
	public String upload(FileItem item) {
		Map<String, String> arg = new HashMap<String, String>();
		// These entries are the argument map the Netty handler sends along with the file bytes.
		arg.put("version", FileServiceVersion.VERSION1.toString());
		arg.put("url", item.getPath());
		arg.put("fileName", item.getFileName());
		arg.put("createNewFileWhenExists", String.valueOf(item.isCreateNewFileWhenExists()));
		//当文件拓展名为空时，也返回上传文件失败的提示。
		if(item.getFileName() != null && item.getFileName().lastIndexOf(".")<=0){
			throw new KDException(BosErrorCode.uploadFailed, "upload file "+item.getPath()+" failed. description: 文件扩展名不能为空");
		}
		if (needAuth()) {
			arg.put("ticket", getTicket());
		}

		// The handler carries the item's stream and arguments, and after the send its getValue
		// yields the server's reply map.
		NettyFileClient.FileSendHandler handler = new NettyFileClient.FileSendHandler(item.getInputStream(), arg);
		try {
			client.sendFile(handler);

			Map<String, String> result = handler.getValue(uploadTimeout, TimeUnit.SECONDS);
			// A null reply after waiting uploadTimeout seconds is treated as a timeout.
			if (result == null) {
				throw new KDException(BosErrorCode.uploadFailed, "upload timeout within " + uploadTimeout + " seconds"+item.getPath());
			} else {
				String url = result.get("url");
				// An empty URL counts as an error only when the reply also carries a description;
				// otherwise the empty URL is returned as it is.
				if (isEmpty(url)) {
					String description = result.get("description");
					if (isNotEmpty(description)) {
						throw new KDException(BosErrorCode.uploadFailed,
								"upload " + item.getPath() + " failed. description:" + description);
					}
				}
				return url;
			}
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(e, BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed.");
		}
	}

	/**
	 * Copies the upstream headers and status into the servlet response, then streams the body,
	 * closing both streams afterwards.
	 */
	@Override
	public void download(String url, HttpServletResponse servletResponse, String userAgent) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		try {
			// 设置cookie
			setCookie(get);
			/**
			 * +号重定向之后会变成空格 这里针对请求文件名称中出现的空格做编码 保证download预览时出现空格与+号的问题
			 */
			String uri = null;
			if (httpUrlPrefix.endsWith("/") || url.startsWith("/")) {
				// URLEncoder turns a space into "+" and a literal "+" into "%2B", e.g. "a b+c.txt"
				// becomes "a+b%2Bc.txt".
				uri = httpUrlPrefix + URLEncoder.encode(url, "utf-8");
			} else {
				uri = httpUrlPrefix + "/" + URLEncoder.encode(url, "utf-8");
			}
			get.setURI(new URI(uri));
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
		}
		// Passes the caller's User-Agent on to the file server.
		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			HttpResponse response = httpClient.execute(get);
			// Headers and status must be set before any body bytes are written to the servlet
			// response.
			copyResponesStatus(response, servletResponse);
			in = response.getEntity().getContent();
			out = servletResponse.getOutputStream();
			byte[] buffer = new byte[8192];
			int len = 0;
			// Copies in 8 KB chunks until read returns zero or less.
			while((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, "download " + url + "error");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	@Override
	public Map<String,Object> preview(String fileName, String path,String userAgent) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		HttpResponse response = null;
		InputStream in = null;
		StringBuilder uri = null;
		String new_uri = null;
		Map<String,Object> result = new HashMap<String,Object>();
		Map<String,Object> previewResult = new HashMap<String,Object>();
		String ext = fileName.substring(fileName.lastIndexOf('.')+1);
		// Only these six extensions go to the conversion service; every other file is fetched
		// directly from the file server.
		if("docx".equalsIgnoreCase(ext) || "doc".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext) || "xlsx".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext) ){
			
			if("".equals(previewUrlPrefix) || previewUrlPrefix == null){
				result = ExceptionUtil.setErrorInfo("访问云盘接口服务的ip没有在zk中进行配置");
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
				return previewResult;
			}else{
				if(previewUrlPrefix.endsWith("/")){
					uri = new StringBuilder(previewUrlPrefix + "api/officeToPdf?");
				}else{
					uri = new StringBuilder(previewUrlPrefix + "/api/officeToPdf?");
				}
				
				Map<String, Object> paramResult = new HashMap<String, Object>();
				try {
					// concatUrl returns a map with "uri" as a StringBuilder and "id" as a String;
					// both are read below.
					paramResult = ParameterUtil.concatUrl(uri, fileName, ext, path, httpUrlPrefix);
				} catch (Exception e) {
					result = ExceptionUtil.setErrorInfo("filename或download_url encode出错:" + e);
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					return previewResult;
				}
				uri = (StringBuilder)paramResult.get("uri");
				// For spreadsheets this id keys the Excel preview state, which removePreview later
				// drops.
				String id = (String)paramResult.get("id");

				// 设置cookie
				setCookie(get);

				// The returned request replaces get, so headers must be set on that returned
				// object from here on.
				get = HeaderUtil.setHttpGet(get, userAgent);

				try {
					new_uri = uri.toString();
					get.setURI(new URI(new_uri));
				} catch (Exception e) {
					result = ExceptionUtil.setErrorInfo("url illegal:" + uri.toString()+":"+e);
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					return previewResult;
				}

				try {
					response = httpClient.execute(get);
					in = response.getEntity().getContent();
				} catch (Exception e) {// 包含url错误、http错误、转换失败错误
					result = ExceptionUtil.setErrorInfo("响应失败:" + e);
					previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
					previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					return previewResult;
				}

				// A missing content stream is reported as an error instead of being handed to
				// callers.
				if (in == null) {
					result = ExceptionUtil.setErrorInfo("pdf流数据为空,获取失败");
					 previewResult.put(PreviewParams.STATUS.getEnumName(),
								PreviewParams.ERROR.getEnumName());
					 previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					 return previewResult;
				}

				// 处理http连接状态码错误
				int statusCode = response.getStatusLine().getStatusCode();
				// For Word and PowerPoint files the raw response stream goes into RESULT and is
				// not closed here, so the caller must read and close it. For Excel files the
				// stream is handed to the Excel preview under id.
				if (statusCode == 200) {
					if("docx".equalsIgnoreCase(ext) || "doc".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext)){
						previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
						previewResult.put(PreviewParams.RESULT.getEnumName(), in);
					}else if("xlsx".equalsIgnoreCase(ext) || "xls".equalsIgnoreCase(ext) ){
						result = ExcelPreviewFactory.getExcelPreview().preview(id, in);
						previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
						previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					}
				} else {
					// A non-200 body is read line by line and joined without line breaks, e.g.
					// "<h1>Err</h1>\nbad" becomes "<h1>Err</h1>bad". The joined text becomes the
					// error message.
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(in));
						String rel = "";
						String line = null;
						while ((line = reader.readLine()) != null) {
							rel = rel + line;// 同时支持plain和html文本类型
						}
						result = ExceptionUtil.setErrorInfo(rel);
						 previewResult.put(PreviewParams.STATUS.getEnumName(),
									PreviewParams.ERROR.getEnumName());
						 previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					} catch (Exception e) {
						result = ExceptionUtil.setErrorInfo(e.toString());
						 previewResult.put(PreviewParams.STATUS.getEnumName(),
									PreviewParams.ERROR.getEnumName());
						 previewResult.put(PreviewParams.RESULT.getEnumName(), result);
					} finally {
						if(reader != null){
							try {
								reader.close();
							} catch (Exception e) {
								// A close failure replaces any result already stored with the
								// close error.
								result = ExceptionUtil.setErrorInfo(e.toString());
								 previewResult.put(PreviewParams.STATUS.getEnumName(),
											PreviewParams.ERROR.getEnumName());
								 previewResult.put(PreviewParams.RESULT.getEnumName(), result);
							}
						}
					}
				}
				return previewResult;
			}
		}else{
			// The stream is returned unchanged with NOT_NEED_CHANGE, so the caller owns and closes
			// it; a fetch failure becomes an error map.
			try {
				in = dealPdfOrImage(path,userAgent);
			} catch (Exception e) {
				result = ExceptionUtil.setErrorInfo("从文件服务器中获取图片,txt文件或pdf流失败:" + e);
				previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
				previewResult.put(PreviewParams.RESULT.getEnumName(), result);
				return previewResult;
			}
			previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
			previewResult.put(PreviewParams.RESULT.getEnumName(), in);
			return previewResult;
		}
		
	}

	@Override
	public void removePreview(String id) {
		// Drops the Excel preview state stored under the id that preview obtained from concatUrl.
		ExcelPreviewFactory.getExcelPreview().remove(id);
	}

	/**
	 * Builds the URL, cookie and User-Agent as the servlet variant does, but copies no headers and
	 * closes only the response stream, leaving the caller's out open.
	 */
	@Override
	public void download(String url, OutputStream out, String userAgent) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		try {
			// 设置cookie
			setCookie(get);
			/**
			 * +号重定向之后会变成空格 这里针对请求文件名称中出现的空格做编码 保证download预览时出现空格与+号的问题
			 */
			String uri = null;
			if (httpUrlPrefix.endsWith("/") || url.startsWith("/")) {
				uri = httpUrlPrefix + URLEncoder.encode(url, "utf-8");
			} else {
				uri = httpUrlPrefix + "/" + URLEncoder.encode(url, "utf-8");
			}
			get.setURI(new URI(uri));
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
		}
		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}

		InputStream in = null;
		try {
			HttpResponse response = httpClient.execute(get);
			in = response.getEntity().getContent();
			byte[] buffer = new byte[8192];
			int len = 0;
			while((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.downloadFailed, "download " + url + "error");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public InputStream getInputStream(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();
		try {
			// 设置cookie
			setCookie(get);
			String uri = null;
			if (httpUrlPrefix.endsWith("/") || url.startsWith("/")) {
				// E.g. a name "报告 1.pdf" is sent percent-encoded, with the space as "+".
				uri = httpUrlPrefix + URLEncoder.encode(url, "utf-8");// 文件服务存在中文或空格文件名访问时,不编码则抛异常
			} else {
				uri = httpUrlPrefix + "/" + URLEncoder.encode(url, "utf-8");
			}
			get.setURI(new URI(uri));
			HttpResponse response = httpClient.execute(get);
			return response.getEntity().getContent();
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
		}
	}

	private void copyResponesStatus(HttpResponse response, HttpServletResponse servletResponse) {
		// Adds an upstream header only when the servlet response has none by that name, so headers
		// already set by the caller win. If upstream repeats a name, only its first value is
		// copied, since getHeader is non-null after the first add.
		Header[] hds = response.getAllHeaders();
		for (Header h : hds) {
			if (servletResponse.getHeader(h.getName()) == null) {
				servletResponse.addHeader(h.getName(), h.getValue());
			}
		}
		servletResponse.setStatus(response.getStatusLine().getStatusCode());
	}

	@Override
	public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
		ZipOutputStream zout = null;
		try {
			zout = new ZipOutputStream(out);
			zout.setEncoding("gbk");

			//递归下载文件
			filesZip(request.getFiles(), zout, userAgent, "");
			//递归下载目录
			DirsZip(request.getDirs(), zout, userAgent, "");
		} catch (Exception e) {
			throw e;
		} finally {
			if (zout != null) {
				try {
					zout.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	// 批量文件下载
	@Override
	public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
		// Delegates to the stream variant using the servlet output stream; an IOException from
		// getOutputStream is wrapped in RuntimeException, and the stream is closed afterwards.
		OutputStream out = null;
		try {
			out = servletResponse.getOutputStream();
			batchDownload(request, out, userAgent);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * A null array is ignored and null elements are skipped; each file is placed under the given
	 * path prefix.
	 */
	private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
		if (files != null) {
			for (BatchDownloadRequest.File file : files) {
				if(file != null) {
					simpleFileZip(file, out, userAgent, path);
				}
			}
		}
	}
	
	/**
	 * Recurses into each directory with the same parent prefix; a null array is ignored.
	 */
	private void DirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
		if (dirs != null) {
			for (BatchDownloadRequest.Dir dir : dirs) {
				simpleDirZip(dir, out, userAgent, path);
			}
		}
	}
	
	/**
	 * Builds the child prefix, e.g. "docs" then "img" gives "docs/img". Files are written before
	 * subdirectories at each level.
	 */
	private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
		String dirname = dir.getName();
		filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
		DirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
	}

	/**
	 * One HTTP GET per file with the same URL rules as download. A failure throws KDException out
	 * of the recursion, which stops the remaining entries.
	 */
	private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		String url = file.getUrl();
		String entryName = file.getName();
		HttpGet get = new HttpGet();
		try {
			// 设置cookie
			setCookie(get);

			String uri = null;
			if (httpUrlPrefix.endsWith("/") || url.startsWith("/")) {
				uri = httpUrlPrefix + URLEncoder.encode(url, "utf-8");
			} else {
				uri = httpUrlPrefix + "/" + URLEncoder.encode(url, "utf-8");
			}
			get.setURI(new URI(uri));
		} catch (Exception e) {
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(BosErrorCode.downloadFailed, "url illegal:" + url);
		}
		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}

		InputStream in = null;
		try {
			HttpResponse response = httpClient.execute(get);
			in = response.getEntity().getContent();
			doZip(in, out, path, entryName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new KDException(e, BosErrorCode.downloadFailed, "download " + url + "error");
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Prefixes the entry name with the directory, e.g. dir "docs/img" and "a.png" give
	 * "docs/img/a.png"; an empty dir leaves "a.png". closeEntry must run before the next
	 * putNextEntry.
	 */
	private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
		if (!"".equals(dir)) {
			entryName = dir + "/" + entryName;
		}
		ZipEntry entry = new ZipEntry(entryName);
		out.putNextEntry(entry);
		int len = 0;
		byte[] buffer = new byte[8192];
		BufferedInputStream fis = new BufferedInputStream(in);
		while((len = fis.read(buffer)) > 0) {
			out.write(buffer, 0, len);
			out.flush();
		}
		out.closeEntry();
		// Closing the buffered wrapper also closes in; the close in simpleFileZip's finally then
		// runs on an already closed stream.
		fis.close();
	}

	/**
	 * Uses the same cookie, URL joining and encoding as download, and returns the response stream
	 * unclosed. Exceptions propagate, and preview turns them into an error map.
	 */
	private InputStream dealPdfOrImage(String path,String userAgent) throws Exception{
		InputStream in;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet get = new HttpGet();

		// 设置cookie
		setCookie(get);

		/**
		 * +号重定向之后会变成空格 这里针对请求文件名称中出现的空格做编码 保证download预览时出现空格与+号的问题
		 */
		String uri = null;
		if (httpUrlPrefix.endsWith("/") || path.startsWith("/")) {
			uri = httpUrlPrefix + URLEncoder.encode(path, "utf-8");
		} else {
			uri = httpUrlPrefix + "/" + URLEncoder.encode(path, "utf-8");
		}
		get.setURI(new URI(uri));

		if (userAgent != null) {
			get.setHeader("USER-AGENT", userAgent);
		}

		HttpResponse response = httpClient.execute(get);
		in = response.getEntity().getContent();
		return in;
	}
}
