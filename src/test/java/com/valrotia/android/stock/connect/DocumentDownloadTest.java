package com.valrotia.android.stock.connect;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/**
 * FileDownloader (the e-contract screen's PDF download) against the document stand-in (stubs.pages).
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentDownloadTest {

	@Test
	public void downloadsTheEContractPdf() throws Exception {
		StubServers.startAll();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "eContract.pdf");
		FileDownloader.downloadFile("http://127.0.0.1:18088/doc/eContractTermCond.pdf", file);
		String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("(eContractTermCond) Tj") && pdf.trim().endsWith("%%EOF"));
	}
}
