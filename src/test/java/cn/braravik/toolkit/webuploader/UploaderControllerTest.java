/*
 * Drives the chunked-upload endpoints through WebApp on a fresh copy for each test. Chunks are
 * posted as multipart with md5 and chunk parameters and stored as
 * braravik_uploader_temp/<md5>/<chunk>. Later calls check a chunk, merge the chunks into one file
 * under /upload, or delete the chunk folder, and the tests compare exact JSON answers.
 */
package cn.braravik.toolkit.webuploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.braravik.toolkit.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UploaderControllerTest {

	private WebApp app;

	@Before
	public void start() throws Exception {
		app = new WebApp();
	}

	private void sendChunk(String md5, String chunk, String data) throws Exception {
		MockHttpServletRequest request = app.multipart("/uploaderchunkfile", data);
		request.addParameter("md5", md5);
		request.addParameter("chunk", chunk);
		assertEquals(200, app.perform(request).getStatus());
	}

	private String call(String path, String... params) throws Exception {
		MockHttpServletRequest request = app.request("GET", path);
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return app.perform(request).getContentAsString();
	}

	@Test
	public void chunkIsSavedAndChecked() throws Exception {
		sendChunk("m1", "0", "hello");
		File chunk = new File(app.root, "braravik_uploader_temp/m1/0");
		assertEquals("hello", new String(Files.readAllBytes(chunk.toPath())));
		// A chunk counts as present only if its file exists with exactly the given size: 5 bytes
		// match hello, while size 4 or an index with no file answer 0.
		assertEquals("{\"ifExist\": 1}", call("/uploaderchunkCheck", "md5", "m1", "chunkIndex", "0", "size", "5"));
		assertEquals("{\"ifExist\": 0}", call("/uploaderchunkCheck", "md5", "m1", "chunkIndex", "0", "size", "4"));
		assertEquals("{\"ifExist\": 0}", call("/uploaderchunkCheck", "md5", "m1", "chunkIndex", "1", "size", "5"));
	}

	@Test
	public void chunksMergeInNumberOrder() throws Exception {
		// Chunks arrive out of order and include 10, which a sort by name would place before 2.
		sendChunk("m2", "10", "d");
		sendChunk("m2", "2", "c");
		sendChunk("m2", "1", "b");
		sendChunk("m2", "0", "a");
		// Merging with chunks 5 when only four files exist fails with flag 0 and filepath 0.
		assertEquals("{\"md5\":\"m2\",\"flag\":0,\"filepath\":\"0\"}",
				call("/uploaderchunksMerge", "md5", "m2", "chunks", "5", "ext", "txt"));
		// With chunks 4, the files are joined by numeric order 0, 1, 2, 10, giving abcd, and
		// written to /upload/docs/<word>.txt; the temp folder is removed afterwards.
		String json = call("/uploaderchunksMerge", "md5", "m2", "chunks", "4", "ext", "txt", "relativeFolder", "docs");
		Matcher m = Pattern.compile("\\{\"md5\":\"m2\",\"flag\":1,\"filepath\":\"(/upload/docs/\\w+\\.txt)\"\\}").matcher(json);
		assertTrue(json, m.matches());
		assertEquals("abcd", new String(Files.readAllBytes(new File(app.root, m.group(1)).toPath())));
		assertFalse(new File(app.root, "braravik_uploader_temp/m2").exists());
	}

	@Test
	public void failedMergeAnswersFlagZeroWithTheMd5Escaped() throws Exception {
		// Chunk names that are not numbers make the merge fail with flag 0.
		sendChunk("m6", "a", "x");
		sendChunk("m6", "b", "y");
		assertEquals("{\"md5\":\"m6\",\"flag\":0,\"filepath\":\"0\"}",
				call("/uploaderchunksMerge", "md5", "m6", "chunks", "2", "ext", "txt"));
		// The md5 is echoed HTML-escaped, so <b> comes back as &lt;b&gt;.
		assertEquals("{\"md5\":\"&lt;b&gt;\",\"flag\":0,\"filepath\":\"0\"}",
				call("/uploaderchunksMerge", "md5", "<b>", "chunks", "1", "ext", "txt"));
	}

	@Test
	public void chunkFolderIsCleaned() throws Exception {
		sendChunk("m3", "0", "x");
		call("/uploaderdeleteChunk", "md5", "m3");
		assertFalse(new File(app.root, "braravik_uploader_temp/m3").exists());
	}

	@Test
	public void wholeFileCheckAnswersNotThere() throws Exception {
		// A whole-file check for an md5 with no upload answers 0.
		assertEquals("{\"ifExist\": 0}", call("/uploadercheckfile", "md5", "m4"));
	}
}
