/*
 * Performs the same GET redirect as ResourceServlet; other HTTP methods keep HttpServlet's default
 * handling because only doGet is overridden.
 */
package kd.bos.service.webserver.servlet.tools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectMonitorServlet extends HttpServlet {
    private static final long serialVersionUID = 6523826609657398895L;

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        //重定向地址取系统属性monitor.url，默认为 /monitor/
        String url = System.getProperty("monitor.url");
        if (url == null)
            url = "/monitor/";
        // sendRedirect makes the client send a new request to the target; a path such as /monitor/
        // is resolved against this server.
        response.sendRedirect(url);
    }
}
