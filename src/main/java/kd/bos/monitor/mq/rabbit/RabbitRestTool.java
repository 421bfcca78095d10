package kd.bos.monitor.mq.rabbit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends one authenticated GET or DELETE request to a RabbitMQ HTTP endpoint and returns the
 * response body as a string. Each call builds its own client, limits basic credentials to the
 * given host and port, and runs the request path against that host. The connection manager is shut
 * down in a finally block, so no connection outlives the call.
 */
public class RabbitRestTool {
	/**
	 * api is the request path and query, sent to the host given separately; the body is decoded
	 * into text by EntityUtils.
	 */
	public static String getRestfulResult(String hostip, int port, String api, String username, String password) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
		HttpHost host = new HttpHost(hostip, port);
		HttpGet httpGet = new HttpGet(api);
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		// The AuthScope matches only this host and port, so the credentials are offered to no
		// other target.
		credentialsProvider.setCredentials(new AuthScope(hostip,port),
				new UsernamePasswordCredentials(username, password));
		client.setCredentialsProvider(credentialsProvider);
		// The status code is not examined here, so an error response body is returned the same way
		// as a success body.
		HttpResponse response = client.execute(host, httpGet);
		HttpEntity entity = response.getEntity();
		return EntityUtils.toString(entity);
		} finally {
			// The body has already been read fully inside the try, so shutting down here does not
			// cut it off.
			client.getConnectionManager().shutdown();
		}
	}
	/**
	 * Same flow as getRestfulResult, but sends a DELETE request.
	 */
	public static String deleteRestfulResult(String hostip, int port, String api, String username, String password) throws Exception {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
		HttpHost host = new HttpHost(hostip, port);
		
		
		HttpDelete httpGet = new HttpDelete(api);
		
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(hostip,port),
				new UsernamePasswordCredentials(username, password));
		client.setCredentialsProvider(credentialsProvider);
		HttpResponse response = client.execute(host, httpGet);
		HttpEntity entity = response.getEntity();
		// A response with no entity gets a fixed JSON success string, so the caller receives text
		// in both cases.
		if(entity != null){
			return EntityUtils.toString(entity);
		}else{
			return "{\"result\":\"success\"}";
		}
		} finally {
			client.getConnectionManager().shutdown();
		}
		
	}
}
