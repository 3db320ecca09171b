/*
 * Operations the chunk upload controller delegates to: check one part, merge a folder, clean a
 * folder.
 */
package cn.braravik.toolkit.webuploader.service;

/**
 * 分块上传处理接口
 * 文件转存用户自己处理
 *
 */
public interface UploaderService {
	
	public boolean chunkCheck(String filepath,long size);
	
	public String chunksMerge(String folder,String ext,int chunks,String relativeFolder);
	
	public boolean cleanSpace(String folder);

}
