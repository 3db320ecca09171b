/*
 * Implements the file service on FastDFS. Each call gets the shared tracker connection from the
 * injected manager and builds a StorageClient with no fixed storage server. A stored file is
 * addressed by a URL made of fastdfsPrefix, the group and the remote name: upload builds that URL,
 * while delete and download parse it back into group and name. All three report failure through
 * the return value instead of throwing.
 */
package cn.braravik.toolkit.fileservice.fastdfs.service.impl;

import cn.braravik.toolkit.fileservice.FileService;
import cn.braravik.toolkit.fileservice.fastdfs.manager.FastdfsServiceManager;
import cn.braravik.toolkit.fileservice.view.FileView;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StorageServer;
import org.csource.fastdfs.TrackerServer;
import org.springframework.util.StreamUtils;

public class FastServiceImpl implements FileService {

	private String fastdfsPrefix;
	private FastdfsServiceManager fastdfsServerManager;

	public String getFastdfsPrefix() {
		return fastdfsPrefix;
	}

	public void setFastdfsPrefix(String fastdfsPrefix) {
		this.fastdfsPrefix = fastdfsPrefix;
	}

	public FastdfsServiceManager getFastdfsServerManager() {
		return fastdfsServerManager;
	}

	public void setFastdfsServerManager(FastdfsServiceManager fastdfsServerManager) {
		this.fastdfsServerManager = fastdfsServerManager;
	}

	@Override
	public String upload(FileView fv) {
		String filevisiturl = "-1";
		InputStream fis = null;
		try {
			// 文件源
			if (fv.getIs() != null) {
				fis = fv.getIs();
			} else if (fv.getFile() != null) {
				fis = new FileInputStream(fv.getFile());
			} else {
				return filevisiturl;
			}
			byte[] file_buff = null;
			if (fis != null) {
				// The whole source is read into memory before the upload.
				file_buff = StreamUtils.copyToByteArray(fis);
			}

			TrackerServer trackerServer = fastdfsServerManager.getTrackerServer();
			StorageServer storageServer = null;
			StorageClient storageClient = new StorageClient(trackerServer, storageServer);

			// 获得文件后缀名
			String fileName = fv.getUploadname();
			// Takes the extension after the last dot, so "photo.tar.gz" gives "gz". A name with no
			// dot gives the whole name, since lastIndexOf returns -1 and substring starts at 0.
			String prefix = fileName.substring(fileName.lastIndexOf(".") + 1);

			String[] fileIds = storageClient.upload_file(file_buff, prefix, null);
			// fileIds[0] is the group and fileIds[1] the remote name, so prefix P, group g and
			// name r give "P/g/r".
			filevisiturl = fastdfsPrefix + "/"+fileIds[0]+"/"+fileIds[1];
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes a caller-supplied stream as well.
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return filevisiturl;
	}

	@Override
	public String delete(String path) {
		String flag = "-1";
		try {
			// Assumes the path begins with fastdfsPrefix and drops it plus the next slash. For
			// example, "P/g/a/b.png" becomes "g/a/b.png", giving group "g" and position "a/b.png".
			path = path.substring(fastdfsPrefix.length() + 1);
			String group = path.substring(0, path.indexOf("/"));
			String position = path.substring(path.indexOf("/") + 1);
			

			//获取tracker服务地址
			TrackerServer trackerServer=fastdfsServerManager.getTrackerServer();
			StorageServer storageServer=null;
			StorageClient storageClient=new StorageClient(trackerServer, storageServer);
			
			int i=storageClient.delete_file(group, position);
			// Zero from delete_file means success; any other code gives "-1:", while an exception
			// leaves "-1".
			flag = (i==0 ?"0": "-1:");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public InputStream download(String path) {
		InputStream downLoadFile = null;
		try {
			// Unlike delete, this removes every occurrence of the prefix, then drops the first
			// character, which is expected to be the slash after the prefix.
			path = path.replace(fastdfsPrefix, "");
			path = path.substring(1);
			String group = path.substring(0, path.indexOf("/"));
			String position = path.substring(path.indexOf("/") + 1);

			// 获取tracker服务地址
			TrackerServer trackerServer = fastdfsServerManager.getTrackerServer();
			StorageServer storageServer = null;
			StorageClient storageClient = new StorageClient(trackerServer, storageServer);

			byte[] bytes = storageClient.download_file(group, position);
			// If download_file returns null, this constructor throws; the exception is caught and
			// null is returned.
			downLoadFile = new ByteArrayInputStream(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return downLoadFile;
	}

}
