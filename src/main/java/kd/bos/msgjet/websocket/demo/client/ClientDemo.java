/*
 * Demo client that connects to a WebSocket URI and waits for the connection to close. The URI is
 * the default, which carries identifytype and token query parameters, or the first command-line
 * argument.
 */
package kd.bos.msgjet.websocket.demo.client;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class ClientDemo
{
    public static void main(String[] args)
    {
        // identifytype and token are the query parameters that MsgWebSocket reads on connect.
        String destUri = "ws://127.0.0.1:8081/msgwatch/?identifytype=1223344&token=addddd";
        if (args.length > 0)
        {
            destUri = args[0];
        }

        WebSocketClient client = new WebSocketClient();
        SimpleEchoSocket socket = new SimpleEchoSocket();
        try
        {
            client.start();

            URI echoUri = new URI(destUri);

            ClientUpgradeRequest request = new ClientUpgradeRequest();
            // The sub-protocol c is what MsgAdvancedCreator prints on the server side.
            request.setSubProtocols("c");
            request.setHeader("index", "3");
            client.connect(socket, echoUri, request);
            System.out.printf("Connecting to : %s%n", echoUri);

            // wait for closed socket connection.
            socket.awaitClose(1000, TimeUnit.SECONDS);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        finally
        {
            try
            {
                // Stopping in finally releases the client even when connecting or waiting throws.
                client.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
