/*
 * Exercises the store interface of a ZPMainActivity against StandInPlayStore for products and
 * purchases, and against a local HttpServer for downloads. Each request carries a callback index,
 * and done polls the engine's onRequestCompleted calls recorded by ShadowJniLib until that index
 * appears, running the main looper meanwhile. The served paths shape each download case: a send
 * held on a latch, Range resumes, a header-prefixed stream, a wrong magic and a 404. Downloads
 * write to a work file named tmp_<name>.tmp in the external files directory and end under their
 * final name.
 */
package com.lanlerel.Interfaces;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.android.billingclient.api.StandInPlayStore;
import com.lanlerel.Interfaces.GoogleStoreInterface.SkuInfo;
import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.lanlerel.ZenPinball.DownloadJob;
import com.lanlerel.ZenPinball.ZPMainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import engine.ShadowJniLib;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreInterfaceTest
{
	/**
	 * Filled from a fixed seed in setUp, so every run serves the same 3000 bytes.
	 */
	private final byte[] m_Body = new byte[3000];
	/**
	 * Holds /slow after its first 1000 bytes until the test opens it; tearDown opens it too, so a
	 * held handler can finish.
	 */
	private final CountDownLatch m_Gate = new CountDownLatch(1);
	private final String[] m_Request = new String[2]; // Range header, post data
	private HttpServer m_Server;
	private StoreInterface m_Store;
	private File m_Dir;

	@Before
	public void setUp() throws Exception
	{
		ShadowJniLib.reset();
		StandInPlayStore.reset();
		// External storage is marked mounted because the downloads write under
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ZPMainActivity activity = Robolectric.buildActivity(ZPMainActivity.class).setup().get();
		m_Store = (StoreInterface) activity.getInterface("Store");
		m_Dir = activity.getExternalFilesDir(null);
		new java.util.Random(1).nextBytes(m_Body);
		// Port 0 takes any free port; url reads the chosen one back from the server address.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_Server.createContext("/", this::serve);
		m_Server.start();
	}

	@After
	public void tearDown()
	{
		// Opening the gate before stop lets a /slow handler that is still waiting return.
		m_Gate.countDown();
		m_Server.stop(0);
	}

	/** /slow sends 1000 bytes, waits for the gate, then the rest; /bad a wrong magic; /v a header stream; /whole ignores Range. */
	private void serve(HttpExchange ex) throws java.io.IOException
	{
		String path = ex.getRequestURI().getPath();
		m_Request[0] = ex.getRequestHeaders().getFirst("Range");
		m_Request[1] = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		// The start offset is the digits of the Range header, e.g. "bytes=1000-" gives 1000;
		// without a header, or on /whole, it is 0.
		int from = m_Request[0] == null || path.equals("/whole") ? 0 : Integer.parseInt(m_Request[0].replaceAll("\\D", ""));
		if (path.equals("/v"))
		{
			// /v takes the offset from the JSON post body instead, e.g. "\"offset\": 500\n" gives
			// 500; the pattern needs a newline right after the number.
			from = Integer.parseInt(m_Request[1].replaceAll("(?s).*\"offset\": (\\d+)\n.*", "$1"));
		}
		if (path.equals("/missing"))
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		boolean stream = path.equals("/v") || path.equals("/bad");
		// Streamed paths answer 200 with length 0, which sends the body chunked; others answer 206
		// when resuming and give the exact remaining length, e.g. 2000 from offset 1000.
		ex.sendResponseHeaders(from > 0 && !stream ? 206 : 200, stream ? 0 : m_Body.length - from);
		OutputStream out = ex.getResponseBody();
		if (stream)
		{
			byte[] header = "name = v\nsize = 3000\n".getBytes("UTF-8");
			// Four magic bytes, which for /bad differ only in the fourth, then the header length
			// in the fifth byte followed by three zero bytes.
			out.write(new byte[] { (byte) 0x90, 0x39, 0x17, (byte) (path.equals("/bad") ? 0xAE : 0xAF), (byte) header.length, 0, 0, 0 });
			out.write(header);
		}
		if (path.equals("/slow"))
		{
			out.write(m_Body, 0, 1000);
			out.flush();
			// Moving the offset to 1000 makes the final write send only bytes 1000 to 2999, so no
			// part of the body is sent twice.
			from = 1000;
			// The 10-second limit keeps a gate that is never opened from blocking the server
			// thread forever.
			try { m_Gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
		}
		out.write(m_Body, from, m_Body.length - from);
		out.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + path;
	}

	private static void until(BooleanSupplier condition) throws Exception
	{
		// Gives up after 10 seconds, idling the main looper on each pass so results posted there
		// are delivered.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The engine's onRequestCompleted(callbackIndex, status, data) as {status, data}. */
	private static Object[] done(int callbackIndex) throws Exception
	{
		// A one-element array lets the lambda keep the match; a later call for the same index
		// overwrites an earlier one.
		Object[][] found = new Object[1][];
		until(() -> {
			for (ShadowJniLib.Call call : ShadowJniLib.calls("onRequestCompleted"))
				if (call.args[0].equals(callbackIndex))
					found[0] = new Object[] { call.args[1], call.args[2] };
			return found[0] != null;
		});
		return found[0];
	}

	private static Object field(Object result, String name) throws Exception
	{
		// Reads a public field by name, since the result's class is not named in this test.
		java.lang.reflect.Field field = result.getClass().getField(name);
		field.setAccessible(true);
		return field.get(result);
	}

	private static DownloadJob lastTick(int progressIndex)
	{
		List<ShadowJniLib.Call> ticks = ShadowJniLib.calls("onJobTick");
		ShadowJniLib.Call tick = ticks.get(ticks.size() - 1);
		// The newest tick must carry the progress index; its second argument is the DownloadJob
		// itself, so its counters can be read while it runs.
		assertEquals(progressIndex, tick.args[0]);
		return (DownloadJob) tick.args[1];
	}

	@Test
	public void productDetailsOnlyOfProductsTheStoreKnows() throws Exception
	{
		m_Store.querySkuInfo("table", 1);
		// Before any product is added, the query answers status 4 with null data.
		assertArrayEquals(new Object[] { 4, null }, done(1));

		StandInPlayStore.addProduct("table", "Table", "A table", "$1");
		StandInPlayStore.addProduct("ball", "Ball", "A ball", "$2");
		m_Store.querySkuInfo("table", 2);
		m_Store.querySkuListInfo(new String[] { "ball", "table" }, 3);
		// A list with one unknown product, cue, answers status 4 as a whole instead of returning
		// ball alone.
		m_Store.querySkuListInfo(new String[] { "ball", "cue" }, 4);
		SkuInfo info = (SkuInfo) done(2)[1];
		assertEquals("Table A table $1", info.m_Title + " " + info.m_Description + " " + info.m_Price);
		Object[] list = done(3);
		assertEquals(0, list[0]);
		// Details come back in the requested order, ball then table.
		assertEquals("ball", ((SkuInfo[]) list[1])[0].m_Sku);
		assertEquals("table", ((SkuInfo[]) list[1])[1].m_Sku);
		assertArrayEquals(new Object[] { 4, null }, done(4));
	}

	@Test
	public void purchaseIsCancelledUnlessCompletedThenOwnedUntilConsumed() throws Exception
	{
		StandInPlayStore.addProduct("table", "Table", "A table", "$1");
		// An owned ball appears in the inventory even though it was never added as a product.
		StandInPlayStore.ownPurchase("ball");
		m_Store.queryInventory(1);
		assertArrayEquals(new String[] { "ball" }, (String[]) done(1)[1]);
		m_Store.purchase("table", "hash", 2);
		// Without completeNextPurchase the purchase answers 1 with null, and table stays
		// unpurchased.
		assertArrayEquals(new Object[] { 1, null }, done(2));
		assertFalse(m_Store.isPurchased("table"));

		StandInPlayStore.completeNextPurchase();
		m_Store.purchase("table", "hash", 3);
		// A completed purchase answers the ids of the purchased products.
		assertArrayEquals(new String[] { "table" }, (String[]) done(3)[1]);
		assertTrue(m_Store.isPurchased("table"));
		// The indexed overload answers through the engine with status 0 and true, while the
		// one-argument form returns directly.
		m_Store.isPurchased("table", 4);
		assertArrayEquals(new Object[] { 0, true }, done(4));
		m_Store.consume("table", 5);
		assertArrayEquals(new Object[] { 0, "table" }, done(5));
		assertFalse(m_Store.isPurchased("table"));
		m_Store.consume("table", 6);
		// Consuming a product no longer owned answers status 8.
		assertEquals(8, done(6)[0]);
		m_Store.queryInventory(7);
		// After the consume the inventory holds ball alone again.
		assertArrayEquals(new String[] { "ball" }, (String[]) done(7)[1]);
	}

	@Test
	public void downloadsToWorkFileWithProgressThenRenames() throws Exception
	{
		// Progress index 2 is kept apart from completion index 1; lastTick checks that ticks carry
		// the 2.
		m_Store.download(1, 2, url("/slow"), "", "f.bin", false);
		// Lets 100 ms of main-looper time pass so at least one onJobTick has been posted.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		DownloadJob job = lastTick(2);
		// While held, the job has read 1000 of 3000 bytes and the work file holds exactly those
		// 1000.
		until(() -> job.GetReadedByteNum() == 1000);
		assertEquals(3000, job.GetFileByteNum());
		assertEquals(1000, new File(m_Dir, "tmp_f.bin.tmp").length());

		// Counting ticks before the release lets the test show that finishing adds exactly one
		// more.
		int ticks = ShadowJniLib.calls("onJobTick").size();
		m_Gate.countDown();
		Object[] result = done(1);
		File file = new File(m_Dir, "f.bin");
		assertEquals(0, result[0]);
		assertEquals(file.getAbsolutePath(), field(result[1], "m_FileName"));
		assertArrayEquals(m_Body, Files.readAllBytes(file.toPath()));
		assertFalse(new File(m_Dir, "tmp_f.bin.tmp").exists());
		// one tick at the end, none after it
		assertEquals(ticks + 1, ShadowJniLib.calls("onJobTick").size());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ticks + 1, ShadowJniLib.calls("onJobTick").size());
	}

	@Test
	public void resumesFromWorkFile() throws Exception
	{
		// A 1000-byte work file makes the download resume: it sends "bytes=1000-" and appends the
		// remaining 2000.
		Files.write(new File(m_Dir, "tmp_r.bin.tmp").toPath(), Arrays.copyOf(m_Body, 1000));
		m_Store.download(1, -1, url("/r"), "", "r.bin", false);
		assertEquals(0, done(1)[0]);
		assertEquals("bytes=1000-", m_Request[0]);
		assertArrayEquals(m_Body, Files.readAllBytes(new File(m_Dir, "r.bin").toPath()));
		Files.write(new File(m_Dir, "tmp_w.bin.tmp").toPath(), Arrays.copyOf(m_Body, 1000));
		// /whole ignores Range and sends all 3000 bytes, yet the final file still equals the body
		// rather than 1000 bytes plus 3000.
		m_Store.download(4, -1, url("/whole"), "", "w.bin", false);
		assertEquals(0, done(4)[0]);
		assertArrayEquals(m_Body, Files.readAllBytes(new File(m_Dir, "w.bin").toPath()));

		Files.write(new File(m_Dir, "tmp_v.bin.tmp").toPath(), Arrays.copyOf(m_Body, 500));
		// For the header stream the kept length goes into the post body instead: with 500 bytes
		// kept, offset 0 is sent as 500.
		m_Store.download(2, 3, url("/v"), "{\"id\": 7,\n\"offset\": 0\n}", "v.bin", true);
		Object[] result = done(2);
		assertEquals(0, result[0]);
		assertEquals("{\"id\": 7,\n\"offset\": 500\n}", m_Request[1]);
		// The header after the magic comes back as m_Header and is not part of the file, which
		// equals the body alone.
		assertEquals("name = v\nsize = 3000\n", new String((byte[]) field(result[1], "m_Header"), "UTF-8"));
		// The chunked stream has no Content-Length, and the 3000 matches the size line of the
		// header.
		assertEquals(3000, lastTick(3).GetFileByteNum());
		assertArrayEquals(m_Body, Files.readAllBytes(new File(m_Dir, "v.bin").toPath()));
	}

	@Test
	public void badMagicAndHttpFailureAnswerMinusOne() throws Exception
	{
		m_Store.download(1, -1, url("/bad"), "{\"offset\": 0\n}", "b.bin", true);
		m_Store.download(2, -1, url("/missing"), "", "m.bin", false);
		assertEquals(-1, done(1)[0]);
		assertEquals(-1, done(2)[0]);
		// Both the wrong magic and the 404 answer -1, and neither leaves a final file.
		assertFalse(new File(m_Dir, "b.bin").exists());
		assertFalse(new File(m_Dir, "m.bin").exists());
	}

	/** StoreInterface has no cancel and keeps no job, so the job is built as download builds it. */
	@Test
	public void cancelEndsMinusTwoAndDeletesWorkFile() throws Exception
	{
		DownloadFileToFileJob job = new DownloadFileToFileJob(1, -1, url("/slow"), "", "c.bin", false);
		job.Start();
		until(() -> job.GetReadedByteNum() == 1000);
		assertTrue(new File(m_Dir, "tmp_c.bin.tmp").exists());
		// Cancel comes while the server is held; opening the gate then lets the job's read return
		// so it can end.
		job.Cancel();
		m_Gate.countDown();
		// The cancelled job answers -2, deletes its work file and never makes the final file.
		assertEquals(-2, done(1)[0]);
		assertFalse(new File(m_Dir, "tmp_c.bin.tmp").exists());
		assertFalse(new File(m_Dir, "c.bin").exists());
	}
}
