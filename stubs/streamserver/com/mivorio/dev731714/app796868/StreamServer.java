package com.mivorio.dev731714.app796868;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN, test code only: a small live stream server of our own, not a real streaming server.
 * It listens on this machine at the address in the string resource stream_server_base
 * (http://127.0.0.1:8731) and answers:
 * <ul>
 * <li>/7.html: the status page that ShoutcastInfoTask reads, one line of seven fields "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title" in a plain
 * HTML body, from the fields below (or statusPage, when set, as it is);</li>
 * <li>/playlists/NAME: the playlist file NAME (m3u or pls) of stubs/streamserver/playlists, which
 * the build puts on the test class path, read when asked for; 404 when there is no such file.
 * Each lists a few of this server's remote files with their titles;</li>
 * <li>any other path: a little real audio, a quarter second of a 440 Hz tone as an 8 kHz 16-bit
 * mono WAV file made here.</li>
 * </ul>
 */
public class StreamServer
{
    public volatile int currentListeners = 3;
    public volatile int status = 1;
    public volatile int peakListeners = 12;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 2;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Stand-in Song";
    /** When set, served as the status page instead of the fields above. */
    public volatile String statusPage;
    /** How many times the status page was asked for. */
    public final AtomicInteger statusRequests = new AtomicInteger();

    private final HttpServer server;

    private StreamServer(HttpServer server)
    {
        this.server = server;
    }

    /** Starts the server on the host and port of baseUrl, e.g. "http://127.0.0.1:8731". */
    public static StreamServer start(String baseUrl) throws IOException
    {
        URL base = new URL(baseUrl);
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        final StreamServer streamServer = new StreamServer(httpServer);
        httpServer.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                if ("/7.html".equals(exchange.getRequestURI().getPath()))
                {
                    streamServer.statusRequests.incrementAndGet();
                    send(exchange, "text/html", streamServer.statusPage().getBytes(StandardCharsets.UTF_8));
                }
                else if (exchange.getRequestURI().getPath().startsWith("/playlists/"))
                    sendPlaylist(exchange, exchange.getRequestURI().getPath());
                else
                    send(exchange, "audio/x-wav", tone());
            }
        });
        httpServer.start();
        return streamServer;
    }

    public void stop()
    {
        server.stop(0);
    }

    private String statusPage()
    {
        if (statusPage != null)
            return statusPage;
        return "<html><body>" + currentListeners + "," + status + "," + peakListeners + ","
            + maxListeners + "," + uniqueListeners + "," + bitrate + "," + songTitle + "</body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void sendPlaylist(HttpExchange exchange, String path) throws IOException
    {
        InputStream in = StreamServer.class.getResourceAsStream(path);
        if (in == null)
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = in.readAllBytes();
        in.close();
        send(exchange, path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl", body);
    }

    /** A quarter second of 440 Hz, 8000 samples a second, 16-bit mono, as a WAV file. */
    static byte[] tone()
    {
        int rate = 8000;
        int samples = rate / 4;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        writeAscii(wav, "RIFF");
        writeInt(wav, 36 + (samples * 2), 4);
        writeAscii(wav, "WAVEfmt ");
        writeInt(wav, 16, 4);
        writeInt(wav, 1, 2);            // PCM
        writeInt(wav, 1, 2);            // mono
        writeInt(wav, rate, 4);
        writeInt(wav, rate * 2, 4);     // bytes a second
        writeInt(wav, 2, 2);            // bytes a sample
        writeInt(wav, 16, 2);           // bits a sample
        writeAscii(wav, "data");
        writeInt(wav, samples * 2, 4);
        for (int i = 0; i < samples; i++)
            writeInt(wav, (int) (Math.sin(2 * Math.PI * 440 * i / rate) * 8000), 2);
        return wav.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /** Little-endian, as WAV files are. */
    private static void writeInt(ByteArrayOutputStream out, int value, int bytes)
    {
        for (int i = 0; i < bytes; i++)
            out.write((value >> (8 * i)) & 0xff);
    }
}
