/*
 * Tests the file services through the beans in the Spring context: local storage under the web
 * root, reached through FileService and the FileInterface bean, FastDFS storage, and the
 * uploader's chunk merge. start binds a request to the thread because the local service needs one;
 * tests that clear it show that the upload then fails.
 */
package cn.braravik.toolkit.fileservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.braravik.toolkit.WebApp;
import cn.braravik.toolkit.fileservice.fastdfs.manager.FastdfsServiceManager;
import cn.braravik.toolkit.fileservice.view.FileView;
import cn.braravik.toolkit.utilinterface.FileInterface;
import cn.braravik.toolkit.webuploader.service.impl.UploaderServiceImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.RequestContextHolder;

public class FileServicesTest {

	private WebApp app;

	@Before
	public void start() throws Exception {
		app = new WebApp();
		app.bindRequest();
	}

	private static String read(InputStream in) throws Exception {
		try {
			return new String(StreamUtils.copyToByteArray(in), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Builds an upload view that has only a UTF-8 stream, so the File is null.
	 */
	private static FileView view(String name, String path, String text) throws Exception {
		return new FileView(null, new ByteArrayInputStream(text.getBytes("UTF-8")), name, path);
	}

	@Test
	public void localFilesThroughTheFileInterface() throws Exception {
		FileInterface files = (FileInterface) app.spring.getBean("fileInterface");
		// The returned path is the directory joined with the name, and the file lands at that path
		// under the web root.
		assertEquals("/docs/a.txt", files.upload(view("a.txt", "/docs", "内容")));
		assertEquals("内容", new String(Files.readAllBytes(new File(app.root, "docs/a.txt").toPath()), "UTF-8"));
		assertEquals("内容", read(files.download("/docs/a.txt")));
		// delete answers "0" on success; a download of the removed file gives null.
		assertEquals("0", files.delete("/docs/a.txt"));
		assertFalse(new File(app.root, "docs/a.txt").exists());
		assertNull(files.download("/docs/a.txt"));
	}

	@Test
	public void localPathsOutsideTheWebRootAreRefused() throws Exception {
		FileService files = (FileService) app.spring.getBean("fileService");
		File outside = new File(app.root.getParentFile(), app.root.getName() + "-out.txt");
		Files.write(outside.toPath(), "keep".getBytes());
		// The name climbs out of the web root into a sibling file; upload and delete answer "-1",
		// download gives null, and the sibling keeps its content.
		String name = "../" + outside.getName();
		assertEquals("-1", files.upload(view(name, "", "bad")));
		assertNull(files.download("/" + name));
		assertEquals("-1", files.delete("/" + name));
		assertEquals("keep", new String(Files.readAllBytes(outside.toPath())));
		outside.delete();
		// With no request bound to the thread, even a valid upload answers "-1".
		RequestContextHolder.resetRequestAttributes();
		assertEquals("-1", files.upload(view("b.txt", "/docs", "unbound")));
	}

	@Test
	public void fastdfsUploadDownloadDelete() throws Exception {
		FileService fast = (FileService) app.spring.getBean("fastService");
		FastdfsServiceManager manager = (FastdfsServiceManager) app.spring.getBean("fastdfsServiceManager");
		// Content split across two streams checks that the upload reads the stream to its end, not
		// just one buffer.
		InputStream parts = new SequenceInputStream(new ByteArrayInputStream("压缩".getBytes("UTF-8")),
				new ByteArrayInputStream("包".getBytes("UTF-8")));
		String url = fast.upload(new FileView(null, parts, "report.tar.gz", null));
		// The URL is built from the storage host, the group and the remote name, and the extension
		// is gz, the text after the last dot of report.tar.gz.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8888/group1/M00/\\S+\\.gz"));
		// The tracker socket is taken before the calls and must be the same one afterwards, so the
		// manager reuses its tracker connection.
		Socket tracker = manager.getTrackerServer().getSocket();
		assertEquals("压缩包", read(fast.download(url)));
		assertEquals("0", fast.delete(url));
		assertNull(fast.download(url));
		// Deleting a file that is already gone answers "-1:", not the local service's "-1".
		assertEquals("-1:", fast.delete(url));
		assertSame(tracker, manager.getTrackerServer().getSocket());
	}

	@Test
	public void mergedUploadGoesToTheConfiguredFileService() throws Exception {
		UploaderServiceImpl uploader = (UploaderServiceImpl) app.spring.getBean("uploaderService");
		FileService fast = (FileService) app.spring.getBean("fastService");
		uploader.setFileService(fast);
		// Two chunk files 0 and 1 in the folder are merged in order into abcd and uploaded through
		// the injected service; the chunk folder is then removed.
		File folder = new File(app.root, "braravik_uploader_temp/m5");
		folder.mkdirs();
		Files.write(new File(folder, "0").toPath(), "ab".getBytes());
		Files.write(new File(folder, "1").toPath(), "cd".getBytes());
		String url = uploader.chunksMerge(folder.getPath(), "bin", 2, "x");
		assertTrue(url, url.startsWith("http://127.0.0.1:8888/group1/"));
		assertEquals("abcd", read(fast.download(url)));
		assertFalse(folder.exists());
		folder.mkdirs();
		Files.write(new File(folder, "0").toPath(), "ef".getBytes());
		// Switching back to the local service and clearing the bound request makes the upload
		// fail, and chunksMerge then answers "0".
		uploader.setFileService((FileService) app.spring.getBean("fileService"));
		RequestContextHolder.resetRequestAttributes();
		assertEquals("0", uploader.chunksMerge(folder.getPath(), "bin", 1, "x"));
	}
}
