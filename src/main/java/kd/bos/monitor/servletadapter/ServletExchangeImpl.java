/*
 * Adapts a servlet request and response to the JDK HttpExchange API, so handlers written for that
 * API can run inside a servlet container. Request and response headers are copied into Headers
 * objects when the exchange is built. Handlers write into an in-memory buffer, and close() sends
 * the response headers and the whole buffered body to the servlet response in one step. Redirects
 * copy the headers and then call the servlet redirect. HttpExchange methods with no servlet
 * counterpart throw RuntimeException.
 */
package kd.bos.monitor.servletadapter;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.monitor.httpserver.Redirectable;

public class ServletExchangeImpl extends HttpExchange implements Redirectable {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private final Headers requestHeaders;
    private final Headers responseHeaders;
    private final ByteArrayOutputStream out;
    private final OutputStream outputStream;
    private boolean closed;

    public ServletExchangeImpl(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;

        requestHeaders = new Headers();
        Enumeration<String> enu = request.getHeaderNames();
        while (enu.hasMoreElements()) {
            String name = enu.nextElement();
            // getHeader returns only the first value, so a request header sent with several values
            // keeps just that first one.
            requestHeaders.add(name, request.getHeader(name));
        }
        
        responseHeaders = new Headers();
        // Seeds the map with headers already set on the servlet response, so handlers can read
        // them and close() writes them back.
        for(String name:response.getHeaderNames()) {
            responseHeaders.add(name, response.getHeader(name));
        }
        out = new ByteArrayOutputStream();
        outputStream = createOutputStream();
    }
    /**
     * Closing the stream handed to handlers closes the whole exchange, and that close is what
     * actually sends the buffered body.
     */
    private OutputStream createOutputStream() {
        return new FilterOutputStream(out) {
            public void close() {
                ServletExchangeImpl.this.close();
            }
        };
    }
    @Override
    public Headers getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public Headers getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public URI getRequestURI() {
        try {
            // A query string is added back after "?", e.g. "/a" with "x=1" gives "/a?x=1".
            if(request.getQueryString() != null) {
                return new URI(request.getRequestURI() + "?" + request.getQueryString());
            }
            return new URI(request.getRequestURI());
            
        } catch (URISyntaxException e) {
            throw new RuntimeException("ServletExchangeImpl not good.");
        }
    }

    @Override
    public String getRequestMethod() {
        return request.getMethod();
    }

    @Override
    public HttpContext getHttpContext() {
        throw new RuntimeException("ServletExchangeImpl not good.");
    }

    @Override
    public void close() {
        // The adapter closes again after the handler; the body is sent once.
        if (closed) {
            return;
        }
        closed = true;
        // setHeader replaces any existing value, and only the first value of each key is sent.
        for(String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
        try {
            // Flushing the wrapper pushes any bytes it still holds into the byte buffer before
            // that buffer is read.
            outputStream.flush();
            byte[] bytes = out.toByteArray();
            ByteStreams.copy(new ByteArrayInputStream(bytes), response.getOutputStream());
            response.setContentLengthLong(bytes.length);
            response.getOutputStream().close();
        }  catch (IOException e) {
            throw new RuntimeException("ServletExchangeImpl not good.", e);
        }
    }

    @Override
    public InputStream getRequestBody() {
        try {
            return request.getInputStream();
        } catch (IOException e) {
            throw new RuntimeException("ServletExchangeImpl not good.");
        }
    }

    @Override
    public OutputStream getResponseBody() {
        return outputStream;
    }

    @Override
    public void sendResponseHeaders(int resCode, long length) throws IOException {
        // Content length is set from the argument only for status 200; for any other code only the
        // status is set.
        if (resCode == 200) {
            response.setContentLengthLong(length);
        }
        response.setStatus(resCode);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        // The InetSocketAddress constructor tries to resolve the host string given here.
        return new InetSocketAddress(request.getRemoteHost(), request.getRemotePort());
    }

    @Override
    public int getResponseCode() {
        return response.getStatus();
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        throw new RuntimeException("ServletExchangeImpl not good.");
    }

    @Override
    public String getProtocol() {
        return request.getProtocol();
    }

    @Override
    public Object getAttribute(String name) {
        return request.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        request.setAttribute(name, value);
    }

    @Override
    public void setStreams(InputStream inputStream, OutputStream outputStream) {
         throw new RuntimeException("ServletExchangeImpl not good.");
    }

    @Override
    public HttpPrincipal getPrincipal() {
        throw new RuntimeException("ServletExchangeImpl not good.");
    }

    @Override
    public void sendRedirect(String url) throws IOException {
        // Headers must be copied first because sendRedirect commits the servlet response.
        for(String key : responseHeaders.keySet()) {
            response.setHeader(key, responseHeaders.getFirst(key));
        }
        response.sendRedirect(url);
    }
}
