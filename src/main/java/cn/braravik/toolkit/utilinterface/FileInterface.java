package cn.braravik.toolkit.utilinterface;

import cn.braravik.toolkit.fileservice.view.FileView;

import java.io.InputStream;

/**
 * 文件存储接口
 *
 */
public interface FileInterface {
	
	/**
	 * 上传
	 * @param fileView
	 * @return
	 */
	public String upload(FileView fileView);
	
	/**
	 * 删除
	 * @param filepath
	 * @return
	 */
	public String delete(String filepath);
	
	/**
	 * 下载
	 * @param filepath
	 * @return
	 */
	public InputStream download(String filepath);
}
