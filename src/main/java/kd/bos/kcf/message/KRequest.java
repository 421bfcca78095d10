/*
 * Wraps a servlet request. It takes the format type from the Content-Type header and the method
 * from its argument, switching to Post when the servlet method is POST. It lazily builds one
 * MessageReader for parameters and body. GET requests and form-data POSTs read only the servlet
 * parameter map, and other requests also read the body stream as UTF-8 text. The parameter map is
 * read once and cached.
 */
package kd.bos.kcf.message;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.kcf.KCFException;
import kd.bos.util.StringUtils;

public class KRequest extends KMessage{
	
	private HttpServletRequest request;
	
	private HttpMethod method = HttpMethod.Get;
	
	Map<String, Object> parameters;
	
	private MessageReader reader;
	
	public KRequest(HttpServletRequest req, HttpMethod method){
		this.request = req;
		this.method = method;
		
		setFormatType();
		
		// This only ever changes the method to Post; a non-POST servlet request keeps whatever
		// method was passed in.
		if(req.getMethod().toUpperCase().equals("POST")){
			this.method = HttpMethod.Post;
		}
		
		this.setEncodeType(EncodeType.None);
		this.setEncryptType(EncryptType.None);
	}
	
	private void setFormatType() {
		//获取Content-Type信息
		String contentType = getHeader("Content-Type");
		
		FormatType fmt = FormatType.FormData;
		// getHeader lowercases and joins all values, so Application/JSON matches. With no
		// Content-Type header the string is empty and the format stays FormData.
		if(contentType.contains("json")){
			fmt = FormatType.Json;
		}else if(contentType.contains("xml")){
			fmt = FormatType.XML;
		}
		super.setFormatType(fmt);
	}
	
	public HttpMethod getMethod(){
		return this.method;
	}
	
	public boolean isMeta(){
		String qs = this.request.getQueryString();
		if(StringUtils.isEmpty(qs)){
			return false;
		}
		return qs.toLowerCase().startsWith("meta");
	}
	
	/**
	 * 返回RequestURL相对应用程序的URL PathInfo
	 */
	public String getRelativeUrl(){
		String servlet_path = request.getContextPath() + request.getServletPath();
		
		String uri = request.getRequestURI();
		
		// Example: context /app, servlet /api and URI /app/api/user/list give /user/list.
		if(!"*".equals(servlet_path)){
			return uri.substring(servlet_path.length());
		}else{
			return uri;
		}
	}
	
	String getHeader(String header){
		StringBuilder sb = new StringBuilder();
		Enumeration<String> headers = this.request.getHeaders(header);
		while(headers.hasMoreElements()){
			// Each value is followed by ';', so two values a and b give a;b;.
			sb.append(headers.nextElement()).append(";");
		}
		return sb.toString().toLowerCase();
	}
	
	public Map<String, Object> getParameters(){
		if(this.parameters == null){
			parameters = getReader().read();
		}
		return this.parameters;
	}
	
	public <T> T getParameter(String key){
		// Makes sure the reader exists and the map is cached before asking the reader for one key.
		this.getParameters();
		return this.reader.read(key);
	}
	
	public Object getData(){
		return getReader().readBody();
	}
	
	public MessageReader getReader(){
		if(reader == null){
			reader = newReader();
		}
		return reader;
	}

	private MessageReader newReader() {
		if(method == HttpMethod.Get 
				|| (method == HttpMethod.Post 
				&& getFormatType() == FormatType.FormData)){
			return new MapDataReader(simplify(this.request.getParameterMap()));
		}else{
			try {
				return new BinaryDataReader(this.request.getInputStream(), 
						simplify(this.request.getParameterMap()));
			} catch (IOException e) {
				throw KCFException.InternalEx("读取请求信息时产生异常", e);
			}
		}
	}
	
	private Map<String, Object> simplify(Map<String, String[]> map) {
		Map<String, Object> ret = new HashMap<String, Object>();
		for (String k : map.keySet()) {
			String[] values = map.get(k);
			// A key sent twice, such as ?id=1&id=2, fails the whole request instead of choosing
			// one value.
			if (values.length > 1) {
				throw KCFException.InternalFmtEx("Key %s 存在多个值", k);
			} else {
				ret.put(k, values[0]);
			}
		}
		return ret;
	}
}
