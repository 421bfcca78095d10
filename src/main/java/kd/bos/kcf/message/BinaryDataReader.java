/*
 * Decodes a byte stream as UTF-8 and returns its whole content as one string, while the key/value
 * map is handed on to MapDataReader. close releases the reader once, and later calls do nothing.
 */
package kd.bos.kcf.message;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import kd.bos.kcf.KCFException;

public class BinaryDataReader extends MapDataReader{
	private InputStreamReader reader;
	
	public BinaryDataReader(InputStream stream, Map<String, Object> map) {
		super(map);
		try {
			this.reader = new InputStreamReader(stream, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw KCFException.InternalEx("不支持的的编码格式UTF-8", e);
		}
	}
	
	@Override
	public String readBody(){
		// Reads 4096 chars at a time until read returns -1, so the stream is consumed to its end.
		int buffer_size = 1024 * 4;
		char[] buffer = new char[buffer_size];
		StringBuilder sb = new StringBuilder();
		int len = -1;
		try {
			while((len = reader.read(buffer, 0, buffer_size)) != -1){
				sb.append(buffer, 0, len);
			}
		} catch (IOException e) {
			throw KCFException.InternalEx("读取请求消息Body时产生异常", e);
		}
		return sb.toString();
	}
	
	boolean closed = false;
	public void close(){
		if(!closed){
			try {
				// Set before closing, so a close that throws is not tried again.
				closed = true;
				this.reader.close();
			} catch (IOException e) {
				//吃掉这个异常吧
			}
		}
	}
}
