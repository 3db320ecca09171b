/*
 * Forwards upload, delete and download unchanged to the FileService set through setFileService and
 * returns its results as they are; the service must be set before any call, because the methods
 * use it without a check.
 */
package cn.braravik.toolkit.utilinterface.impl;

import cn.braravik.toolkit.fileservice.FileService;
import cn.braravik.toolkit.fileservice.view.FileView;
import cn.braravik.toolkit.utilinterface.FileInterface;

import java.io.InputStream;

/**
 * 对外接口实现类
 *
 */
public class FileInterfaceImpl implements FileInterface {
	
	
	private FileService fileService;

	
	public FileService getFileService() {
		return fileService;
	}

	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}

	@Override
	public String upload(FileView fv) {
		return fileService.upload(fv);
	}

	@Override
	public String delete(String path) {
		return fileService.delete(path);
	}

	@Override
	public InputStream download(String path) {
		return fileService.download(path);
	}

}
