package stubs.fileserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the file server (outside code, not served by any registry). It stores files in a folder.
 * TCP upload, as NettyFileClient sends it: int total length, int header length, the JSON header (url, fileName,
 * createNewFileWhenExists, ticket) and the file's bytes; it answers {"url": stored path} or
 * {"status":"error","description":...}. HTTP: GET &lt;path&gt; gives a stored file back, /file/removeImage.do?path=
 * deletes one, /login/getTicket.do hands out a ticket for the cookies userName/passWord (the office-to-PDF service
 * is OfficeToPdfStandIn). With credentials set, uploads and HTTP calls need a ticket (cookie or ?ticket=). Repeated
 * slashes in a path are read as one, as the callers join prefix and path (http://host:port//a/b.pdf).
 * Run: {@code java stubs.fileserver.FileServerStandIn <tcpPort> <httpPort> <folder> [user password]}.
 */
public class FileServerStandIn {
	private final Path root;
	private final String user;
	private final String password;
	private final Set<String> tickets = ConcurrentHashMap.newKeySet();
	private ServerSocket tcp;
	private HttpServer http;

	public FileServerStandIn(Path root, String user, String password) {
		this.root = root;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		FileServerStandIn s = new FileServerStandIn(java.nio.file.Paths.get(args[2]), args.length > 4 ? args[3] : null,
				args.length > 4 ? args[4] : null);
		s.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	public void start(int tcpPort, int httpPort) throws IOException {
		tcp = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!tcp.isClosed()) {
				try {
					Socket s = tcp.accept();
					new Thread(() -> upload(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		}, "file-server-tcp");
		t.setDaemon(true);
		t.start();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public void stop() throws IOException {
		tcp.close();
		http.stop(0);
	}

	private void upload(Socket s) {
		try (Socket socket = s) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int total = in.readInt();
			byte[] header = new byte[in.readInt()];
			in.readFully(header);
			byte[] body = new byte[total - header.length];
			in.readFully(body);
			JSONObject args = JSON.parseObject(new String(header, StandardCharsets.UTF_8));
			Map<String, String> reply = new HashMap<>();
			if (user != null && !valid(args.getString("ticket"))) {
				reply.put("status", "error");
				reply.put("description", "no valid ticket");
			} else {
				String url = normalize(args.getString("url"));
				Path file = file(url);
				if (Files.exists(file) && "true".equals(args.getString("createNewFileWhenExists"))) {
					int dot = url.lastIndexOf('.');
					url = url.substring(0, dot) + "_" + UUID.randomUUID().toString().substring(0, 8) + url.substring(dot);
					file = file(url);
				}
				Files.createDirectories(file.getParent());
				Files.write(file, body);
				reply.put("url", url);
			}
			OutputStream out = socket.getOutputStream();
			out.write(JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
			out.flush();
			socket.shutdownOutput();
			while (in.read() >= 0) {
				// wait for the client to close
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	private void serve(HttpExchange ex) throws IOException {
		// the whole path as sent: getPath() takes the "a" of "//a/b.pdf" for a host
		String raw = ex.getRequestURI().getRawSchemeSpecificPart().split("\\?")[0];
		String path = normalize(URLDecoder.decode(raw.replace("+", "%2B"), "utf-8"));
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		Map<String, String> cookies = cookies(ex.getRequestHeaders().get("Cookie"));
		int status = 200;
		byte[] body;
		if ("/login/getTicket.do".equals(path)) {
			String ticket = "error";
			if (user != null && user.equals(cookies.get("userName")) && password.equals(cookies.get("passWord"))) {
				ticket = UUID.randomUUID().toString();
				tickets.add(ticket);
			}
			body = ticket.getBytes(StandardCharsets.UTF_8);
		} else if (user != null && !valid(cookies.getOrDefault("ticket", query.get("ticket")))) {
			status = 401;
			body = "no valid ticket".getBytes(StandardCharsets.UTF_8);
		} else if ("/file/removeImage.do".equals(path)) {
			body = String.valueOf(Files.deleteIfExists(file(normalize(query.get("path"))))).getBytes(StandardCharsets.UTF_8);
		} else if (Files.isRegularFile(file(path))) {
			body = Files.readAllBytes(file(path));
		} else {
			status = 404;
			body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private boolean valid(String ticket) {
		return ticket != null && tickets.contains(ticket);
	}

	private Path file(String url) {
		Path p = root.resolve(url.substring(1)).normalize();
		if (!p.startsWith(root)) {
			throw new IllegalArgumentException("outside the store: " + url);
		}
		return p;
	}

	private static String normalize(String path) {
		return ("/" + path).replaceAll("/+", "/");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					map.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "utf-8"));
				}
			}
		}
		return map;
	}

	private static Map<String, String> cookies(List<String> headers) {
		Map<String, String> map = new HashMap<>();
		if (headers != null) {
			for (String h : headers) {
				for (String c : h.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0) {
						map.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
					}
				}
			}
		}
		return map;
	}

}
