/*
 * Runs downloads through FileDownloaderService against a local HttpServer whose cached thread pool
 * lets several requests be held at once. Each download has an id, and calls(id) collects the
 * engine's onRequestCompleted calls for it: responses above RESULT_CANCELLED are progress or
 * chunks, and one at or below it ends the download. The path chooses the server's behaviour: /echo
 * reflects method, body and two headers, /png returns a built image, /bad a 404, and /hold/<id>
 * sends a first part and then waits on a latch for its path. The tests cover file, memory, stream
 * and picture results, failures, cancelling and the limit on downloads running at once.
 */
package com.lanlerel.ZenPinball;

import static com.lanlerel.ZenPinball.FileDownloaderJobBase.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import engine.ShadowJniLib;

/** Downloads through the service as the activity registers it, from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderServiceTest
{
    /**
     * Refilled with the byte 7 in every setUp and served for any path without a special case.
     */
    private static final byte[] BODY = new byte[10000];
    private HttpServer server;
    private String url;
    private FileDownloaderService service;
    private byte[] png;
    /**
     * Counts the /hold requests that reached the server, which shows how many downloads run at
     * once.
     */
    private final AtomicInteger arrived = new AtomicInteger();
    /**
     * One latch per /hold path, made on first use by either the handler or the test, so opening a
     * gate before its request arrives still works.
     */
    private final Map<String, CountDownLatch> gates = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception
    {
        ShadowJniLib.reset();
        Arrays.fill(BODY, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With the default executor a single held handler would stall every other request; the
        // cached pool gives each request its own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        service = (FileDownloaderService) Robolectric.buildActivity(ZPMainActivity.class).setup().get()
                .getInterface("FileDownloaderInterface");
    }

    @After
    public void tearDown()
    {
        // Releases any held handlers so none stays waiting up to 10 seconds after the server
        // stops.
        for (CountDownLatch gate : gates.values())
            gate.countDown();
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws java.io.IOException
    {
        String path = ex.getRequestURI().getPath();
        byte[] out = BODY;
        if (path.equals("/bad")) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        if (path.equals("/png"))
            out = png;
        // /echo answers method:body:X-A then X-B, e.g. a GET with no body or headers gives
        // "GET::nullnull".
        if (path.equals("/echo"))
            out = (ex.getRequestMethod() + ":" + new String(readAll(ex)) + ":"
                    + ex.getRequestHeaders().getFirst("X-A") + ex.getRequestHeaders().getFirst("X-B")).getBytes();
        if (path.startsWith("/hold")) {
            // Sends a first part, then waits for the test to open this request's gate.
            arrived.incrementAndGet();
            // Length 0 sends the body chunked, so the client gets the first 100 bytes while the
            // rest is held back.
            ex.sendResponseHeaders(200, 0);
            OutputStream os = ex.getResponseBody();
            os.write(BODY, 0, 100);
            os.flush();
            try {
                // Waits at most 10 seconds, so a gate that is never opened cannot hang a server
                // thread.
                gate(path).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            // After the gate, 100 more bytes complete a 200-byte body.
            os.write(BODY, 100, 100);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static byte[] readAll(HttpExchange ex) throws java.io.IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = ex.getRequestBody().read(buf)) != -1; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    private CountDownLatch gate(String path)
    {
        return gates.computeIfAbsent(path, p -> new CountDownLatch(1));
    }

    /** Every call for the id so far; waits (with a deadline) until one has an end code. */
    private static List<ShadowJniLib.Call> calls(int id) throws InterruptedException
    {
        // Returns after 5 seconds even with no end, so end fails on its assertions instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            List<ShadowJniLib.Call> calls = new ArrayList<>();
            boolean ended = false;
            for (ShadowJniLib.Call c : ShadowJniLib.calls("onRequestCompleted")) {
                if ((Integer) c.args[0] == id) {
                    calls.add(c);
                    // The end test relies on every end code being at or below RESULT_CANCELLED and
                    // every progress code above it.
                    ended |= response(c).m_Response <= RESULT_CANCELLED;
                }
            }
            if (ended || System.currentTimeMillis() > deadline)
                return calls;
            Thread.sleep(10);
        }
    }

    private static FileDownloaderResponse response(ShadowJniLib.Call c)
    {
        return (FileDownloaderResponse) c.args[2];
    }

    /** The one end of the download, checked to be its last call. */
    private static FileDownloaderResponse end(int id) throws InterruptedException
    {
        List<ShadowJniLib.Call> calls = calls(id);
        FileDownloaderResponse last = response(calls.get(calls.size() - 1));
        // An end reported twice, or progress arriving after the end, fails these assertions.
        for (ShadowJniLib.Call c : calls.subList(0, calls.size() - 1))
            assertTrue(response(c).m_Response > RESULT_CANCELLED);
        assertTrue(last.m_Response <= RESULT_CANCELLED);
        return last;
    }

    @Test
    public void downloadsToFileWithProgress() throws Exception
    {
        File file = new File(service.GetActivity().getFilesDir(), "level.pak");
        // Metadata 42 must come back on the end response; id 1 tags every call of this download.
        service.downloadToFile(url + "/file", file.getPath(), "", 42, 1);
        FileDownloaderResponse end = end(1);
        assertEquals(RESULT_OK, end.m_Response);
        assertEquals(42, end.m_MetaData);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<ShadowJniLib.Call> calls = calls(1);
        // The first call announces the total size, 10000, before any progress.
        assertEquals(RESULT_TOTAL_SIZE, response(calls.get(0)).m_Response);
        assertEquals(10000, response(calls.get(0)).m_MetaData);
        // The call just before the end reports all 10000 bytes downloaded.
        FileDownloaderResponse progress = response(calls.get(calls.size() - 2));
        assertEquals(RESULT_DOWNLOADED_SIZE, progress.m_Response);
        assertEquals(10000, progress.m_MetaData);
    }

    @Test
    public void sendsRequestsAsAsked() throws Exception
    {
        // An empty body string sends GET, a non-empty one POST; the byte-array form POSTs as well.
        service.downloadToMemory(url + "/echo", "", 2);
        service.downloadToMemory(url + "/echo", "body", 3);
        service.downloadToMemoryByteArray(url + "/echo", new byte[] {'a', 'b'}, 4);
        // Headers are given as a |-separated list; X-A: 1 and X-B:2 both arrive, so a space after
        // the colon is accepted.
        service.downloadToStream(url + "/echo", "X-A: 1|X-B:2", "", 5);
        assertEquals("GET::nullnull", new String(end(2).m_Data));
        assertEquals("POST:body:nullnull", new String(end(3).m_Data));
        assertEquals("POST:ab:nullnull", new String(end(4).m_Data));
        assertEquals(RESULT_OK, end(5).m_Response);
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // A stream download gives its body only through RESULT_CHUNK calls; joined, they hold the
        // whole echo.
        for (ShadowJniLib.Call c : calls(5))
            if (response(c).m_Response == RESULT_CHUNK)
                streamed.write(response(c).m_Data);
        assertEquals("GET::12", streamed.toString());
    }

    @Test
    public void answersPictures() throws Exception
    {
        // The bitmap is built and compressed to PNG here, so /png serves a real image with one
        // opaque and one fully transparent pixel.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.argb(255, 10, 20, 30));
        bitmap.setPixel(1, 0, Color.argb(0, 0, 0, 0));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, b);
        png = b.toByteArray();
        service.downloadPicture(url + "/png", 6);
        assertArrayEquals(new byte[] {0, 2, 0, 1, 10, 20, 30, (byte) 255, 0, 0, 0, (byte) 255}, end(6).m_Data);
        // Legacy graphics (the default here) decodes real images; without this it fakes a
        // 100x100 bitmap from undecodable bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // /echo returns text that is no image, so decoding fails: the end is RESULT_ERROR and the
        // status argument is -1.
        service.downloadPicture(url + "/echo", 7);
        assertEquals(RESULT_ERROR, end(7).m_Response);
        assertEquals(-1, calls(7).get(calls(7).size() - 1).args[1]);
    }

    @Test
    public void reportsFailuresOnce() throws Exception
    {
        File file = new File(service.GetActivity().getFilesDir(), "missing.pak");
        // Metadata 9 under id 8: the 404 ends with RESULT_NOT_FOUND, returns the metadata and
        // leaves no file.
        service.downloadToFile(url + "/bad", file.getPath(), "", 9, 8);
        service.downloadToMemory(url + "/bad", "", 9);
        // A string that is no URL fails with exactly one call for id 10, an end with RESULT_ERROR
        // and no progress before it.
        service.downloadToStream("no url", "", "", 10);
        FileDownloaderResponse end = end(8);
        assertEquals(RESULT_NOT_FOUND, end.m_Response);
        assertEquals(9, end.m_MetaData);
        assertFalse(file.exists());
        assertEquals(RESULT_NOT_FOUND, end(9).m_Response);
        assertEquals(RESULT_ERROR, end(10).m_Response);
        assertEquals(1, calls(10).size());
    }

    @Test
    public void runsFourAtOnceAndCancels() throws Exception
    {
        File file = new File(service.GetActivity().getFilesDir(), "held.pak");
        service.downloadToFile(url + "/hold/20", file.getPath(), "", 1, 20);
        // Six held downloads, ids 20 to 25, are started, but only four reach the server at first.
        for (int id = 21; id < 26; id++)
            service.downloadToMemory(url + "/hold/" + id, "", id);
        awaitArrived(4);
        // Cancelling 25 ends it with RESULT_CANCELLED, after which exactly one more held request
        // reaches the server, five in all.
        service.cancelDownload(25);
        assertEquals(RESULT_CANCELLED, end(25).m_Response);
        Thread.sleep(200);
        assertEquals(5, arrived.get());
        // Cancelling 20 and then opening its gate ends the file download cancelled and leaves no
        // file.
        service.cancelDownload(20);
        gate("/hold/20").countDown();
        assertEquals(RESULT_CANCELLED, end(20).m_Response);
        assertFalse(file.exists());
        // The slot freed by 20 lets the last held download reach the server, six in all.
        awaitArrived(6);
        for (int id = 21; id < 25; id++) {
            gate("/hold/" + id).countDown();
            // Each remaining download, once its gate opens, returns the full 200 bytes.
            assertEquals(200, end(id).m_Data.length);
        }
    }

    private void awaitArrived(int n) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (arrived.get() < n && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        // The extra pause after reaching n gives a surplus request time to arrive, so the equality
        // also proves no more than n are running.
        Thread.sleep(100);
        assertEquals(n, arrived.get());
    }
}
