/*
 * Posts metric measures as JSON to the URL of an HttpProtocol, with a token request header. send
 * posts one measure. doSend, the batch hook it overrides, posts a collection as one JSON array and
 * returns false only on an IOException. Both open a fresh HttpURLConnection per post with 2-second
 * connect and read timeouts. In finally they close the input stream, or the error stream when
 * reading input throws.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.metric.reporter.cloudmetric.HttpProtocol;
import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sender that posts measures as JSON to an HTTP based metric server.
 * <p>
 * for more information, see {@link QueueableSender}
 */
public class HttpInlinerSender extends QueueableSender {

	private static final Logger LOGGER = LoggerFactory.getLogger(HttpInlinerSender.class);

	private static int MAX_MEASURES_IN_SINGLE_POST = 5000;

	private final URL writeURL;
	private String token = "";

	/**
	 * The constructor passes 5000 to the QueueableSender base; a malformed URL fails construction
	 * with an unchecked exception wrapping MalformedURLException.
	 */
	public HttpInlinerSender(HttpProtocol protocol, String token) {
		super(MAX_MEASURES_IN_SINGLE_POST);
		this.token = token;
		try {
			this.writeURL = new URL(protocol.url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void send(Measure m) {
		if (m == null)
			return;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) writeURL.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("token", token);
			// Two seconds as milliseconds, 2000, narrowed to int for the setter.
			con.setConnectTimeout(Long.valueOf(TimeUnit.SECONDS.toMillis(2L)).intValue());
			con.setReadTimeout(Long.valueOf(TimeUnit.SECONDS.toMillis(2L)).intValue());
			con.setDoOutput(true);
			OutputStream wr = con.getOutputStream();

			String measuresAsString = m.toJson();
			wr.write(measuresAsString.getBytes(Miscellaneous.UTF8));
			wr.flush();
			wr.close();
			// Reading the response code completes the exchange; the code itself is not acted on.
			int responseCode = con.getResponseCode();

			switch (responseCode) {
			default:
				break;
			}
		} catch (IOException e) {
			LOGGER.warn(String.format("couldn't send metrics to %s://%s:%s, reason: %s", writeURL.getProtocol(),
					writeURL.getHost(), writeURL.getPort(), e.getMessage(), e));
		} catch (Exception e) {
			// Any non-IO exception is logged with its message only.
			LOGGER.warn(String.format("Exception occurred when send metrics to %s://%s:%s, reason: %s",
					writeURL.getProtocol(), writeURL.getHost(), writeURL.getPort(), e.getMessage()));
		} finally {
			// Closing the input stream releases the connection. getInputStream throws on error
			// responses, in which case the error stream is closed instead.
			if (con != null) {
				try {
					con.getInputStream().close();
				} catch (Exception e) {
					closeErrorStream(con);
				}
			}
		}
	}

	@Override
	protected boolean doSend(Collection<Measure> measures) {
		// It's possible measures is empty. In that case do not waste a network call.
		if (measures.isEmpty()) {
			return true;
		}

		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) writeURL.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("token", token);
			con.setConnectTimeout(Long.valueOf(TimeUnit.SECONDS.toMillis(2L)).intValue());
			con.setReadTimeout(Long.valueOf(TimeUnit.SECONDS.toMillis(2L)).intValue());
			con.setDoOutput(true);
			OutputStream wr = con.getOutputStream();

			// Joins the JSON of each measure into an array: measures rendering as {a} and {b}
			// become [{a},{b}].
			String measuresAsString = measures.stream().map(Measure::toJson).collect(Collectors.joining(",", "[", "]"));
			wr.write(measuresAsString.getBytes(Miscellaneous.UTF8));
			wr.flush();
			wr.close();
			int responseCode = con.getResponseCode();

			switch (responseCode) {
			// 204 is success with no body; for 200 the response body is read into the log as the
			// reason.
			case 204: {
				LOGGER.debug(String.format("%s Measures sent to %s://%s:%s", measures.size(), writeURL.getProtocol(), writeURL.getHost(), writeURL.getPort()));
				break;
			}
			// Base restPath insertion ( measures not saved )
			case 200: {
				LOGGER.info(String.format("%s Measures sent to %s://%s:%s but not saved by infludb, reason:\n%s", measures.size(), writeURL.getProtocol(),
						writeURL.getHost(), writeURL.getPort(), Miscellaneous.readFrom(con.getInputStream())));
				break;
			}
			default: {
				LOGGER.info(String.format("failed to send %s Measures to %s://%s:%s, HTTP CODE received: %s\n", measures.size(), writeURL.getProtocol(),
						writeURL.getHost(), writeURL.getPort(), responseCode, con.getErrorStream() != null ? Miscellaneous.readFrom(con.getErrorStream()) : ""));
			}
			}
			// Any HTTP status counts as delivered, errors included; only an IOException reaches
			// the false return below.
			return true;
		} catch (IOException e) {
			LOGGER.warn(String.format("couldn't send metrics to %s://%s:%s, reason: %s", writeURL.getProtocol(), writeURL.getHost(), writeURL.getPort(), e.getMessage(), e));
		} finally {
			// Closing the input stream releases the connection; on error responses the error stream is closed instead.
			if (con != null) {
				try {
					con.getInputStream().close();
				} catch (Exception e) {
					closeErrorStream(con);
				}
			}
		}
		return false;
	}

	/**
	 * Exceptions while closing are ignored, since this runs only on cleanup paths.
	 */
	private static void closeErrorStream(HttpURLConnection con) {
		try {
			InputStream es = con.getErrorStream();
			if (es != null) {
				es.close();
			}
		} catch (Exception e) {
		}
	}
}
