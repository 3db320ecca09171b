/*
 * Carries one file for a file service's upload: the content as a File or an InputStream, the
 * stored name and the directory; only the constructor sets the fields.
 */
package cn.braravik.toolkit.fileservice.view;

import java.io.File;
import java.io.InputStream;

/**
 * 待上传文件：文件源（is优先，否则file）、保存的文件名及虚拟目录
 */
public class FileView {

	private File file;
	private InputStream is;
	private String uploadname;
	private String path;

	public FileView(File file, InputStream is, String uploadname, String path) {
		this.file = file;
		this.is = is;
		this.uploadname = uploadname;
		this.path = path;
	}

	public File getFile() {
		return file;
	}

	public InputStream getIs() {
		return is;
	}

	public String getUploadname() {
		return uploadname;
	}

	public String getPath() {
		return path;
	}

}
