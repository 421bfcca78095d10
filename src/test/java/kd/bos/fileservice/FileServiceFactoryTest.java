/*
 * Tests the FileServiceFactory file services against local FileServerStandIn servers and an
 * OfficeToPdfStandIn converter. startFileServer starts all of them once on OS-chosen ports and
 * connects them through system properties. The image and attachment services share one server
 * whose files land in a temporary directory, so tests can check the store on disk. The e-receipt
 * service has its own server, which requires a user and password. Tests upload FileItems built by
 * item, then download, preview, zip or delete by the returned path; stopFileServer shuts all three
 * servers down.
 */
package kd.bos.fileservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDException;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.framework.lifecycle.LocalClusterConfig;
import stubs.fileserver.FileServerStandIn;
import stubs.fileserver.OfficeToPdfStandIn;

public class FileServiceFactoryTest {
	private static FileServerStandIn server;
	private static FileServerStandIn receiptServer;
	private static OfficeToPdfStandIn officeToPdf;
	private static Path store;

	@BeforeClass
	public static void startFileServer() throws Exception {
		LocalClusterConfig.load();
		store = Files.createTempDirectory("kd-filestore");
		// With no user or password this server takes image and attachment calls without
		// credentials, unlike the receipt server set up below.
		server = new FileServerStandIn(store, null, null);
		// start(0, 0) lets the OS pick both the TCP and the HTTP port, which are read back into
		// the tcpUrl and url properties.
		server.start(0, 0);
		for (String x : new String[] { "imageServer", "attachmentServer" }) {
			System.setProperty(x + ".tcpUrl", "127.0.0.1:" + server.getTcpPort());
			System.setProperty(x + ".url", "http://127.0.0.1:" + server.getHttpPort() + "/");
		}
		receiptServer = new FileServerStandIn(Files.createTempDirectory("kd-receipts"), "receipt", "secret");
		receiptServer.start(0, 0);
		System.setProperty("ereceipt.tcpUrl", "127.0.0.1:" + receiptServer.getTcpPort());
		System.setProperty("ereceipt.url", "http://127.0.0.1:" + receiptServer.getHttpPort() + "/");
		System.setProperty("ereceipt.authuser", "receipt");
		System.setProperty("ereceipt.authpass", "secret");
		officeToPdf = new OfficeToPdfStandIn();
		officeToPdf.start(0);
		System.setProperty("yunpan.previewUrl", "http://127.0.0.1:" + officeToPdf.getPort());
	}

	@AfterClass
	public static void stopFileServer() throws Exception {
		server.stop();
		receiptServer.stop();
		officeToPdf.stop();
	}

	private static FileItem item(String name, String path, String content) {
		// The content is held as UTF-8 bytes in memory, so the whole body is available to the
		// upload at once.
		return new FileItem(name, path, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void uploadDownloadPreviewZipAndDelete() throws Exception {
		FileService images = FileServiceFactory.getImageFileService();
		String url = images.upload(item("logo.png", "/kdtest/img/logo.png", "png-bytes"));
		// The returned URL equals the path given in the FileItem, and later calls address the file
		// by it.
		assertEquals("/kdtest/img/logo.png", url);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		images.download(url, out, null);
		assertEquals("png-bytes", out.toString("UTF-8"));

		// A png needs no conversion, so the status is NOT_NEED_CHANGE and the result is the stored
		// bytes as a stream.
		Map<String, Object> preview = images.preview("logo.png", url, "junit");
		assertEquals(PreviewParams.NOT_NEED_CHANGE.getEnumName(), preview.get(PreviewParams.STATUS.getEnumName()));
		assertEquals("png-bytes", IOUtils.toString((InputStream) preview.get(PreviewParams.RESULT.getEnumName()), "UTF-8"));

		FileService attachments = FileServiceFactory.getAttachmentFileService();
		String doc = attachments.upload(item("a.txt", "/kdtest/att/a.txt", "alpha"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// One top-level file plus a docs folder holding a.txt; the zip must list logo.png first,
		// then docs/a.txt, with the folder name as a path prefix.
		attachments.batchDownload(new BatchDownloadRequest(new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("logo.png", url) },
				new BatchDownloadRequest.Dir[] { new BatchDownloadRequest.Dir("docs", new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("a.txt", doc) }, null) }),
				zip, null);
		ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		ZipEntry e = zin.getNextEntry();
		assertEquals("logo.png", e.getName());
		e = zin.getNextEntry();
		assertEquals("docs/a.txt", e.getName());
		assertArrayEquals("alpha".getBytes(StandardCharsets.UTF_8), IOUtils.toByteArray(zin));

		images.delete(url);
		// The store mirrors the upload path without its leading slash, so the deletion can be
		// checked on disk.
		assertFalse(Files.exists(store.resolve("kdtest/img/logo.png")));
	}

	/**
	 * A stream may give fewer bytes a read than asked for, as network streams do: the server still gets the whole
	 * file.
	 */
	@Test(timeout = 30000)
	public void shortReadsStillUploadTheWholeFile() throws Exception {
		// 10000 bytes from a fixed seed, read at most 1000 at a time, take ten short reads; the
		// round trip then compares every byte, so a partial upload would fail the test.
		byte[] data = new byte[10000];
		new Random(48).nextBytes(data);
		InputStream in = new FilterInputStream(new ByteArrayInputStream(data)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1000));
			}
		};
		FileService attachments = FileServiceFactory.getAttachmentFileService();
		String url = attachments.upload(new FileItem("part.bin", "/kdtest/att/part.bin", in));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		attachments.download(url, out, null);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void refusesOverSizeFilesAndBadCredentials() {
		// A 4-byte limit against the 9-byte body must be refused, with a message naming the file.
		System.setProperty("attachmentServer.maxFileSize", "4");
		try {
			FileServiceFactory.getAttachmentFileService().upload(item("big.txt", "/kdtest/att/big.txt", "too large"));
			fail("an over-size file was taken");
		} catch (KDException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("big.txt"));
		} finally {
			// Cleared in finally so the limit does not reach other uploads in the same JVM.
			System.clearProperty("attachmentServer.maxFileSize");
		}
		// With the right credentials the e-receipt upload works and returns a path ending in the
		// file name.
		assertTrue(FileServiceFactory.getEreceiptService().upload(item("r.pdf", "/kdtest/r.pdf", "receipt")).endsWith("r.pdf"));
		// A wrong password must fail when the ticket is requested; finally restores the right one
		// for the other tests.
		System.setProperty("ereceipt.authpass", "wrong");
		try {
			FileServiceFactory.getEreceiptService().upload(item("s.pdf", "/kdtest/s.pdf", "receipt"));
			fail("a wrong password got a ticket");
		} catch (KDException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("unauthourize"));
		} finally {
			System.setProperty("ereceipt.authpass", "secret");
		}
	}

	@Test
	public void officePreviewsGoThroughTheConversionService() throws Exception {
		FileService attachments = FileServiceFactory.getAttachmentFileService();
		String doc = attachments.upload(item("plan.docx", "/kdtest/att/plan.docx", "docx-bytes"));
		Map<String, Object> preview = attachments.preview("plan.docx", doc, "junit");
		assertEquals(PreviewParams.PDF_SUCCESS.getEnumName(), preview.get(PreviewParams.STATUS.getEnumName()));
		String pdf = IOUtils.toString((InputStream) preview.get(PreviewParams.RESULT.getEnumName()), "ISO-8859-1");
		// The converter's PDF names the file and its size: docx-bytes is 10 bytes long, so the
		// size line must read 10.
		assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(File: plan.docx)") && pdf.contains("(Size: 10 bytes)"));

		String sheet = attachments.upload(item("sums.xlsx", "/kdtest/att/sums.xlsx", "xlsx"));
		preview = attachments.preview("sums.xlsx", sheet, "junit");
		// A spreadsheet preview returns a map instead of a stream, holding a URL in the temp file
		// cache and an id for removePreview.
		assertEquals(PreviewParams.XLSX_SUCCESS.getEnumName(), preview.get(PreviewParams.STATUS.getEnumName()));
		@SuppressWarnings("unchecked")
		Map<String, Object> kept = (Map<String, Object>) preview.get(PreviewParams.RESULT.getEnumName());
		TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
		String url = (String) kept.get(PreviewParams.URL.getEnumName());
		assertTrue(IOUtils.toString(temp.getInputStream(url), "ISO-8859-1").contains("(Type: xlsx)"));
		// After removePreview the cache must throw for the same URL.
		attachments.removePreview((String) kept.get("id"));
		try {
			temp.getInputStream(url);
			fail("the removed preview is still kept");
		} catch (KDException e) {
			// removed
		}

		// Previewing a path that was never uploaded must return ERROR with a description that
		// carries the HTTP 404 of the failed fetch.
		preview = attachments.preview("gone.docx", "/kdtest/att/gone.docx", "junit");
		assertEquals(PreviewParams.ERROR.getEnumName(), preview.get(PreviewParams.STATUS.getEnumName()));
		String description = (String) ((Map<?, ?>) preview.get(PreviewParams.RESULT.getEnumName())).get(PreviewParams.DESCRIPTION.getEnumName());
		assertTrue(description, description.contains("failed: HTTP 404"));
	}

	@Test
	public void ereceiptLinkOpensWithItsTicketOnly() throws Exception {
		String url = FileServiceFactory.getEreceiptService().upload(item("t.pdf", "/kdtest/t.pdf", "receipt t"));
		// getEreceiptFullUrl adds a ticket query to the path, and with it the content is served.
		String link = UrlServiceForEreceipt.getEreceiptFullUrl(url);
		assertEquals("receipt t", IOUtils.toString(new URL(link), "UTF-8"));
		// The same link cut off before ?ticket= must be answered with 401.
		HttpURLConnection c = (HttpURLConnection) new URL(link.substring(0, link.indexOf("?ticket="))).openConnection();
		assertEquals(401, c.getResponseCode());
	}
}
