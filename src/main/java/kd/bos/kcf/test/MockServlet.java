/*
 * Base for EasyMock servlet tests. Subclasses set the URL, HTTP method, content types and init
 * parameters; test then records the expected calls on a mocked request, response, config and
 * context, replays them, hands them to executeTestCase and verifies them afterwards. The request
 * body is served from the given string as UTF-8 bytes, and anything written to the response goes
 * to standard output. All settings must be made before test, since expectations are fixed when it
 * runs.
 */
package kd.bos.kcf.test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ReadListener;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.easymock.EasyMock;

public abstract class MockServlet {
	private String queryString;
	private String servletPath;
	
	public void test(String data) throws IOException, ServletException, NoSuchMethodException, SecurityException {
		HttpServletRequest request = EasyMock.createMock(HttpServletRequest.class);
		HttpServletResponse response = EasyMock.createMock(HttpServletResponse.class);
		ServletConfig config = EasyMock.createMock(ServletConfig.class);
		ServletContext context = EasyMock.createMock(ServletContext.class);
		
		EasyMock.expect(config.getServletContext()).andReturn(context).anyTimes();	
		
		// Each init parameter is expected exactly once, since no anyTimes follows: verify fails if
		// one is never read, and a second read or an unknown key fails at the call.
		for(String key :this.initParameters.keySet()) {
			EasyMock.expect(config.getInitParameter(key)).andReturn(this.initParameters.get(key));
		}
		
		Vector<String> content_types= new Vector<String>();
		content_types.addElement(requestContentType);
		EasyMock.expect(request.getHeaders("Content-Type")).andReturn(content_types.elements()).anyTimes();
		
		EasyMock.expect(request.getQueryString()).andReturn(this.queryString).anyTimes();
		EasyMock.expect(request.getServletPath()).andReturn(this.servletPath).anyTimes();
		EasyMock.expect(request.getMethod()).andReturn(this.method).anyTimes();

		
		// The input and output streams are also expected once each, so a second getInputStream or
		// getOutputStream call fails.
		EasyMock.expect(request.getInputStream()).andReturn(new MockInputStream(data));

		EasyMock.expect(response.getOutputStream()).andReturn(getOutputStream());

		// These void calls are recorded as expectations rather than run. Only flushBuffer gets
		// anyTimes, so setContentType and setCharacterEncoding must each be called exactly once
		// with these values.
		response.setContentType(this.responseContentType);
		response.setCharacterEncoding("UTF-8");
		response.flushBuffer();
		EasyMock.expectLastCall().anyTimes();

		
		// switch the mock objects into the replay state
		EasyMock.replay(request);
		EasyMock.replay(response);
		EasyMock.replay(config);
		EasyMock.replay(context);
		
		this.executeTestCase(context,config,request,response);

		EasyMock.verify(request);
		EasyMock.verify(response);
		EasyMock.verify(config);
		EasyMock.verify(context);
	}	
	public void setUrl(String url) {
		// '/kcf/bd/save?a=1' gives servletPath /kcf/bd/save and queryString a=1, and text after a
		// second '?' is dropped. With no '?' the query string keeps its previous value, null by
		// default.
		String[] segs = url.split("\\?");
		this.servletPath=segs[0];
		if(segs.length>1) {
			this.queryString=segs[1];
		}
	}
	private String responseContentType = "text/plain";
	protected void setResponseContentType(String content_type) {
		this.responseContentType = content_type;
	}
	
	private String method = "POST";
	public void setHttpMethod(String method) {
		this.method = method;
	}
	private String requestContentType = "application/json";
	protected void setRequestContentType(String contentType) {
		this.requestContentType=contentType;
	}
	
	protected abstract void executeTestCase(ServletContext ctx,ServletConfig cfg, HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
	private Map<String,String> initParameters=new HashMap<String,String>();
	public void setInitParameter(String key, String value) {
		this.initParameters.put(key, value);
	}
	
	private ServletOutputStream getOutputStream() throws IOException {
		return new MockOutputStream();
	}

	class MockInputStream extends ServletInputStream {
		ByteArrayInputStream is;

		public MockInputStream(String data) {
			try {
				is = new ByteArrayInputStream(data.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean isFinished() {
			return true;
		}

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setReadListener(ReadListener readListener) {

		}

		@Override
		public int read() throws IOException {

			// Reads come straight from the byte array, returning -1 once the body is used up.
			return is.read();
		}

	}

	class MockOutputStream extends ServletOutputStream {

		@Override
		public boolean isReady() {
			return true;
		}

		@Override
		public void setWriteListener(WriteListener listener) {
		}

		@Override
		public void write(int b) throws IOException {
			// Each byte goes to System.out, so the servlet's response shows on the console instead
			// of being captured.
			System.out.write(b);
		}

		@Override
		public void flush() throws IOException {
			System.out.flush();
		}

	}
}
