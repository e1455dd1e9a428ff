package com.mivorio.dev731714.app796868.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stand-in for a remote audio host, used by the tests only: a small HTTP server on 127.0.0.1 (a
 * free port) that serves the files of one folder, e.g. GET /beep.wav gives the bytes of
 * folder/beep.wav with Content-Type audio/x-wav; a name it does not have gets 404.
 */
public class AudioFileServer
{
    private final HttpServer server;

    public AudioFileServer(final File folder) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                File file = new File(folder, exchange.getRequestURI().getPath().substring(1));
                if (!file.isFile())
                {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type",
                    (type != null) ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    /**
     * The URL of a file of the folder, e.g. "http://127.0.0.1:41234/beep.wav".
     */
    public String url(String name)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop()
    {
        server.stop(0);
    }
}
