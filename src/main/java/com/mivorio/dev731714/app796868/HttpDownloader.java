package com.mivorio.dev731714.app796868;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches one URL into a file over HttpURLConnection. The body goes to "name.part" first and is
 * renamed when complete, so an interrupted download never leaves a file that looks finished.
 */
public final class HttpDownloader
{
    public interface ProgressListener
    {
        /**
         * Bytes to read between two onProgress calls.
         */
        int getProgressInterval();

        /**
         * The Content-Length of the response, or 0 when the server sends none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called every interval and once at the end; returning true stops the download.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns normally when the file is complete or the listener stopped the download (then no
     * file is written); anything else, an HTTP error status or an unacceptable content type
     * included, throws.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
        Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage()
                    + ": " + fromUri);

            // "text/html; charset=utf-8" is compared as "text/html"
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptableMimeTypes != null))
            {
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File partFile = new File(toFile.getPath() + ".part");
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            try
            {
                OutputStream out = new FileOutputStream(partFile);
                try
                {
                    byte[] buffer = new byte[8192];
                    long bytesRead = 0;
                    long nextReport = listener.getProgressInterval();
                    int count;
                    while (!stopped && ((count = in.read(buffer)) != -1))
                    {
                        out.write(buffer, 0, count);
                        bytesRead += count;
                        if (bytesRead >= nextReport)
                        {
                            stopped = listener.onProgress(bytesRead);
                            nextReport = bytesRead + listener.getProgressInterval();
                        }
                    }
                    if (!stopped)
                        stopped = listener.onProgress(bytesRead);
                }
                finally
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                partFile.delete();
                throw e;
            }
            finally
            {
                in.close();
            }

            if (stopped)
                partFile.delete();
            else if (!partFile.renameTo(toFile))
            {
                partFile.delete();
                throw new IOException("Unable to write " + toFile.getPath());
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
