/*
 * Fetches the file named by download_url, passing on the caller's cookies, and writes the reply
 * PDF by hand. The xref offsets are counted in chars of an ASCII-only string, so they equal the
 * byte offsets. The document's content is never converted, unlike the real service; only its name,
 * type and size appear on the page.
 */
package stubs.fileserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the office-to-PDF conversion service that the file service previews office files through
 * (yunpan.previewUrl; a document renderer, not rebuilt). GET /api/officeToPdf?filename=&amp;ext=&amp;download_url=&amp;id=
 * fetches download_url (passing on the request's cookies, so a file server that wants a ticket gets it) and answers
 * a one-page PDF naming the file, its type and its size; when the download fails it answers 500 with the reason.
 * Run: {@code java stubs.fileserver.OfficeToPdfStandIn <port>}.
 */
public class OfficeToPdfStandIn {
	private HttpServer http;

	public static void main(String[] args) throws IOException {
		new OfficeToPdfStandIn().start(Integer.parseInt(args[0]));
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/officeToPdf", this::convert);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void convert(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				query.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "utf-8"));
			}
		}
		int status = 200;
		byte[] body;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(query.get("download_url")).openConnection();
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			if (cookies != null) {
				c.setRequestProperty("Cookie", String.join("; ", cookies));
			}
			if (c.getResponseCode() != 200) {
				InputStream err = c.getErrorStream();
				throw new IOException("HTTP " + c.getResponseCode() + (err == null ? "" : " " + new String(read(err), StandardCharsets.UTF_8)));
			}
			byte[] file = read(c.getInputStream());
			body = pdf("File: " + query.get("filename"), "Type: " + query.get("ext"), "Size: " + file.length + " bytes");
			ex.getResponseHeaders().set("Content-Type", "application/pdf");
		} catch (Exception e) {
			status = 500;
			body = ("download of " + query.get("download_url") + " failed: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	/** A one-page PDF with the lines in Helvetica (characters outside ASCII shown as '?'). */
	private static byte[] pdf(String... lines) {
		StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 72 770 Td");
		for (String line : lines) {
			text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.length()));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.length();
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
				.append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
