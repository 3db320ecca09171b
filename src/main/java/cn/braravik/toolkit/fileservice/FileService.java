package cn.braravik.toolkit.fileservice;

import cn.braravik.toolkit.fileservice.view.FileView;

import java.io.InputStream;

/**
 * The implementations shown report failure with a string starting "-1" or a null stream, not
 * exceptions.
 */
public interface FileService {
	
	/**
	 * 上传文件
	 * @param fv
	 * @return 文件访问地址
	 */
	public String upload(FileView fv);
	
	/**
	 * 根据虚拟路径删除文件
	 * @param path
	 * @return
	 */
	public String delete(String path);
	
	/**
	 * 根据虚拟路径下载文件
	 * @param path
	 * @return
	 */
	public InputStream download(String path);

}
