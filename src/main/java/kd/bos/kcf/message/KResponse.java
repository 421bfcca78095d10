/*
 * Builds the reply for one request. The constructor copies the encode and encrypt types from the
 * request and uses Json format for GET, otherwise the request's format. It also sets UTF-8, the
 * matching Content-Type and a CORS header. The MessageWriter over the servlet output stream is
 * created once, either on the first write or by an explicit setSerialized call. fail and error
 * clear the buffered output before writing their result, and end closes the writer and flushes,
 * but only on its first call.
 */
package kd.bos.kcf.message;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.kcf.KCFException;

public class KResponse extends KMessage{

	private boolean ended = false; 
	
	private boolean isGet = false;
	
	public KResponse(HttpServletResponse resp, KRequest kreq) {
		this.response = resp;
		// The 64 KB buffer lets fail and error throw away output already written with resetBuffer,
		// as long as it has not been flushed yet.
		this.response.setBufferSize(64 * 1024);
		this.setEncodeType(kreq.getEncodeType());
		
		if(HttpMethod.Get.equals(kreq.getMethod())){
			super.setFormatType(FormatType.Json);
		}else{
			super.setFormatType(kreq.getFormatType());
		}
		
		resp.setCharacterEncoding("UTF-8");
		setResponseContentType();
		this.setEncryptType(kreq.getEncryptType());
		
		setCORS();
	}
	
	private HttpServletResponse response;
	
	private void setCORS() {
		//设置跨域头
		response.setHeader("Access-Control-Allow-Origin", "*");
	}

	private MessageWriter writer = null;
	private MessageWriter getWriter(){
		if(writer == null){
			// With no earlier setSerialized call, output defaults to serialized.
			this.setSerialized(true);
		}
		return this.writer;
	}
	
	/**
	 * 设置数据是否序列化，writer一旦创建，则无法改变序列化状态。
	 */
	public void setSerialized(boolean isSerialized){
		try {
			if(writer == null){
				writer = new MessageWriter(response.getOutputStream(), this.getFormatType(), isSerialized);
			}else{
				// A second call does not throw; it writes a failure result through the writer that
				// already exists.
				this.fail("在同一次请求内，只能设置一次是否序列化");
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	private void setResponseContentType(){
		FormatType fmt = this.getFormatType();
		if(fmt == FormatType.Json){
			response.setContentType(KMessage.JSON);
		}else if(fmt == FormatType.XML){
			response.setContentType(KMessage.XML);
		}else{
			//默认纯文本
			response.setContentType(KMessage.PlainText);
		}
	}
	
	public void setStatusCode(int status){
		response.setStatus(status);
	}
	
	public int getStatusCode(){
		return response.getStatus();
	}
	
	void output(ResultMessage result){
		getWriter().output(result);
	}
	/**
	 * 只输出原始的字符串，不处理任何转义
	 */
	public void append(String text){
		getWriter().append(text);
	}
	
	public void success(Object data, boolean serialized){
		ResultMessage result = ResultMessage.success(data, serialized, "success");
		output(result);
	}

	public void success(Object data) {
		success(data, "success");
	}
	
	public void success(Object data, String errorCode) {
		ResultMessage result = ResultMessage.success(data, errorCode);
		output(result);
	}
	
	public void fail(String message){
		fail(message, "fail");
	}
	
	public void fail(String message, String errorCode){
		//清除内容缓冲区的内容
		response.resetBuffer();
		
		ResultMessage result = ResultMessage.fail(message, errorCode);
		output(result);
	}
	
	public void error(KDException ex){
		// Reported as an internal KCFException that keeps the same message.
		error(KCFException.InternalEx(ex.getMessage(), ex));
	}
	
	public void error(KCFException ex){
		error(ex, "fail");
	}
	
	public void error(KCFException ex, String errorCode){
		//清除内容缓冲区的内容
		response.resetBuffer();
		
		ResultMessage result = ResultMessage.ex(ex, errorCode);
		output(result);
	}

	public void unhanldeError(Throwable ex){
		KCFException kcfEx = KCFException.InternalEx("未处理的异常", ex);
		error(kcfEx, "fail");
	}
	
	public void report(int percent, String message){
	}
	
	public void end(){
		if(!ended){
			// Set first, so a repeated end does nothing, even after a flush failure.
			ended = true;
			if(writer != null){
				writer.close();
			}
			try {
				this.response.flushBuffer();
			} catch (IOException e) {
				//吃异常
				e.printStackTrace();
			}
		}
	}
}
