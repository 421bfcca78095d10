/*
 * Servlet filter that gives each traced HTTP request a trace id, echoes it in the "traceId"
 * response header, and wraps the rest of the chain in a "WebRequest" span. The id is taken from a
 * valid "traceId" request header, or a new one is generated. Paths under /kdctlres/ are always
 * traced. Other paths are traced while enabled, unless they end in a static-asset extension. When
 * the chain finishes, the span is tagged with the query string, the cookies (with session values
 * masked) and the first value of each parameter. If the request took longer than the slow
 * threshold, the tags are forced and a slow-log message is written.
 */
package kd.bos.trace.instrument.web;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.slowlog.SlowLogger;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.SlowConfig;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.StringUtils;

/**
 * 校验traceId：客户端传入有效的traceId则沿用并设置为当前线程traceId，否则生成新的traceId
 */
public class TraceFilter implements Filter {

	/**
	 * This field is static and init may overwrite it, so every instance of the filter shares the
	 * key. Cookies with this name are masked in the cookie tag.
	 */
	private static String 	KERPSESSIONID_KEY = "KERPSESSIONID";//单点登录主key
	/**
	 * Set from the "enable" init parameter. It only affects paths outside /kdctlres/.
	 */
	private boolean enable = true;// 是否记录动态页面
	public static final String CTLRES="/kdctlres/";
	@Override
	public void destroy() {
	}
	
	/**
	    * 优先从请求头中取得，如果取不到或无效则生成
	    * @param req
	    * @return
	    */
	   private String createTraceId(HttpServletRequest req){
		   String clientTraceId = req.getHeader("traceId");
		   //1.验证客户端传过来的traceId是否有效
		   boolean useClientTraceId = true;
		   if(!StringUtils.isEmpty(clientTraceId)){
			   try{
			       // The header is accepted only if its trimmed value parses as a base-16 long.
			       // For example, "1a2b" is accepted, while "xyz" and "ffffffffffffffff" (above
			       // Long.MAX_VALUE) are rejected.
			       Long.parseLong(clientTraceId.trim(), 16);
			    }catch(Exception ex){
			           useClientTraceId = false;
			    }
		   }else{
			   useClientTraceId = false;
		   }
			   
		   if(useClientTraceId){
			   TraceIdUtil.setCurrentTraceId(clientTraceId);
			   // The header value is returned untrimmed, exactly as it was received.
			   return clientTraceId;
		   }
		   //2.生成traceId
		   long id = TraceIdUtil.createTraceId();
		   return TraceIdUtil.idToHex(id);
	   }
	   
	   
	   
	  public static boolean isDownloadPlugin(HttpServletRequest request,String path){
		  String contextPath = request.getContextPath();
		  boolean isNewDownload = false;
		  // Only the prefix of the servlet path decides the result; the context path plays no part
		  // in it.
		  if(path.startsWith(CTLRES)){
			  isNewDownload = true;
		  }
		return isNewDownload;
	}
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		 String servletPath = ((HttpServletRequest)request).getServletPath();
		 boolean isNeedTrace = isDownloadPlugin((HttpServletRequest)request,servletPath);
		 if(isNeedTrace){
			 generateTraceId(request, response, chain);
		 }else{
			 // The extension check is case-sensitive, so "/img/logo.PNG" is still traced.
			 if(enable && !(servletPath.endsWith(".js") ||
						servletPath.endsWith(".css") ||
						servletPath.endsWith(".map") ||
						servletPath.endsWith(".jpg") ||
						servletPath.endsWith(".jpeg") ||
						servletPath.endsWith(".gif") ||
						servletPath.endsWith(".bmp") ||
						servletPath.endsWith(".png") ||
						servletPath.endsWith(".woff") ||
						servletPath.endsWith(".woff2") 
						)){
					generateTraceId(request, response, chain);
				}else{
					// Static assets, or all non-/kdctlres/ paths while disabled, pass through with
					// no span and no traceId response header.
					chain.doFilter(request, response);
				}
			}
		   
		   
	}

	private void generateTraceId(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		 HttpServletRequest req = (HttpServletRequest) request;
		   String spanName = req.getRequestURL().toString();
		   String queryString = req.getQueryString();
		   String traceId = createTraceId(req);
		   HttpServletResponse res = (HttpServletResponse) response;
		   // The header is added before the chain runs, so it is already set before downstream
		   // code writes the response.
		   res.addHeader("traceId", traceId);
		   TraceSpan span = null;
		   try{
			   span = Tracer.create("WebRequest",spanName);
			   chain.doFilter(request, response);
		   }finally{
			   // The cost is read before the tags are added and the span is closed. For example, a
			   // cost of 3000 against a threshold of 2000 sets force to true.
			   int cost  = span.getCost();
			   boolean force = cost>SlowConfig.getSlowTime("WebRequest");
			   if(queryString != null) {
				   span.addTag("queryString",queryString,force);
			   }
			   if(req.getCookies()!=null) {
				   span.addTag("cookies",getCookies(req),force);
			   }
			   String params = getParams(req);
			   if(params!=null) {
				   span.addTag("parameter",params,force);
			   }
			   span.close();
			   if(force){
				   // The slow-log message contains the cost, the trace id, the query string and
				   // the parameters, separated by CRLF; cookies are left out.
				   String msg = "SlowLogger: web request cost "+cost+"ms,traceId is:"+traceId;
				   if(queryString != null) {
					   msg = msg + "\r\n the queryString is:\r\n"+queryString;
				   }
				   if(params != null) {
					   msg = msg + "\r\n the params is:\r\n"+params;
				   }
				   SlowLogger.log(msg);
				  }
		   }
	}
	
	/**
	 * Returns {KERPSESSIONID value, JSESSIONID value}, with null for any cookie that is absent. If
	 * a name appears more than once, the last cookie wins.
	 */
	private String[] getSessionIds(HttpServletRequest req){
		   if(req.getCookies()==null || req.getCookies().length == 0){
			  return new String[]{null,null};
		   }
		   	String KERPSESSIONID = null;
			String JSessionId = null;
			for(Cookie c : req.getCookies()){
				if(c.getName().equals(KERPSESSIONID_KEY)){
					KERPSESSIONID = c.getValue();
				}else if(c.getName().equals("JSESSIONID")){
					JSessionId = c.getValue();
				}
			}
		   return new String[]{KERPSESSIONID,JSessionId};
	}
	
	private String getCookies(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		if(cookies==null || cookies.length==0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Cookie c;
		// Cookies are joined as name=value pairs separated by ";". For example, cookies a=1 and
		// JSESSIONID=x give "a=1;JSESSIONID=******".
		for(int i=0;i<cookies.length;i++) {
			c = cookies[i];
			if(i>0) {
				sb.append(";");
			}
			String value = c.getValue();
			if(KERPSESSIONID_KEY.equals(c.getName()) || "JSESSIONID".equals(c.getName())) {
				value = "******";
			}
			sb.append(c.getName()).append("=").append(value);
		}
		return sb.toString();
	}
	
	private String getParams(HttpServletRequest req) {
		Map<String, String[]> params = req.getParameterMap();
		if(params == null || params.size()==0) {
			return null;
		}
		Map<String,String> map = new HashMap<>();
		for (Map.Entry<String, String[]> entry : params.entrySet()) {
			// Only the first value of each parameter is kept, and a null array maps to null. For
			// example, x=1&x=2&y=3 gives "{x=1, y=3}", in the HashMap's unspecified order.
			map.put(entry.getKey(), entry.getValue()==null?null:entry.getValue()[0]);
		}
		return map.toString();
	}

	@Override
	public void init(FilterConfig config) throws ServletException {
		String s = config.getInitParameter("enable");
		if (s != null) {
			// Boolean.parseBoolean treats any value other than "true" (ignoring case) as false, so
			// it turns tracing off. A missing parameter keeps the default.
			this.enable = Boolean.parseBoolean(s);
		}
		s = config.getInitParameter("KERPSESSIONID_KEY");
		if(s!=null){
			// Because the field is static, the last init call decides the key for every instance.
			KERPSESSIONID_KEY = s;
		}
	}
			     
}
