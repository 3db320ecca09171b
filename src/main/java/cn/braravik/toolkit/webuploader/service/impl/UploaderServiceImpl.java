/*
 * Joins uploaded parts kept in one folder per upload into a single file and moves it to its final
 * place. chunksMerge compares the expected count with the plain files in the folder. Under a lock
 * shared by all instances, it sorts those files by their numeric names and concatenates them into
 * a randomly named file. That file goes to fileService, or, when none is set, is copied under
 * transferpath inside the web application. The temporary file and the folder are then removed
 * through cleanSpace; any failure returns "0".
 */
package cn.braravik.toolkit.webuploader.service.impl;

import cn.braravik.toolkit.fileservice.FileService;
import cn.braravik.toolkit.fileservice.view.FileView;
import cn.braravik.toolkit.util.OperateFile;
import cn.braravik.toolkit.webuploader.service.UploaderService;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * UploaderService实现
 *
 */
public class UploaderServiceImpl implements UploaderService{
	private static Logger logger = Logger.getLogger(UploaderServiceImpl.class);

	//合并分片时共用的锁
	private static final Lock mergeLock = new ReentrantLock();

    private FileService fileService;
    /**
     * Root for merged files: a directory given to fileService, or a web-application path when
     * fileService is null; a non-empty relativeFolder is appended below it.
     */
    private String transferpath;
    
    
	public String getTransferpath() {
		return transferpath;
	}
	public void setTransferpath(String transferpath) {
		this.transferpath = transferpath;
	}
	public FileService getFileService() {
		return fileService;
	}
	public void setFileService(FileService fileService) {
		this.fileService = fileService;
	}
	/**
	 * Returns true only for an existing regular file whose length equals size; a directory or
	 * missing path gives false.
	 */
	@Override
	public boolean chunkCheck(String filepath,long size) {
		File target = new File(filepath);
	    if(target.isFile() && (size == target.length())){
	    	return true;
	    }
		return false;
	}
	@Override
	public String chunksMerge(String folder, String ext, int chunks,String relativeFolder) {
		// The cheap count check runs before locking; files are listed again under the lock, so a
		// merge of the same folder that finished first, deleting its parts, makes this one return
		// "0".
		if(chunks == getChunksNum(folder)){
			//执行合并文件
			mergeLock.lock();
			try {
				List<File> files = new ArrayList<File>(Arrays.asList(getChunks(folder)));
				//先校验
				if(chunks == files.size()){
					// Names are compared as integers, so "10" follows "9" rather than "1"; a
					// non-numeric name throws NumberFormatException, which the catch below turns
					// into "0".
					Collections.sort(files, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							return (Integer.valueOf(o1.getName())<Integer.valueOf(o2.getName())) ? -1 : 1;
						}
					});
					// The name is a UUID without dashes plus "." and ext; the loop draws again
					// until the name is unused.
					File outputFile = new File(folder+"/"+randomFileName(ext));
					while(outputFile.exists()){//防止重复，进行校验
						outputFile = new File(folder+"/"+randomFileName(ext));
					}
					outputFile.createNewFile();
					FileChannel outChannel = new FileOutputStream(outputFile).getChannel();
					try {
						for (File file : files){ 
							FileChannel inChannel = new FileInputStream(file).getChannel();
							try {
								inChannel.transferTo(0, inChannel.size(), outChannel);
							} finally {
								inChannel.close();
							}
							//删除片段
							boolean b = file.delete();
							// A part that cannot be deleted is only logged and the merge goes on;
							// cleanSpace tries it again later.
							if(!b){
								logger.error("分片["+folder+"=>"+file.getName()+"]删除失败");
							}
						}
					} finally {
						outChannel.close();
					}
					files=null;
					//转存文件
					String path = "";
					if(fileService!=null){
						// With transferpath "/upload" and relativeFolder "img", the file goes to
						// "/upload/img"; an empty or null relativeFolder leaves "/upload".
						path = fileService.upload(new FileView(outputFile, null, outputFile.getName(),transferpath+((relativeFolder!=null && !"".equals(relativeFolder)) ? "/"+relativeFolder : "")));
					}else{
						// This branch needs a request bound to the current thread, so it only
						// works inside a web request.
						HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
						File newFile = new File(request.getSession().getServletContext().getRealPath(transferpath)+((relativeFolder!=null && !"".equals(relativeFolder)) ? "/"+relativeFolder : "")+"/"+outputFile.getName());
						if (!newFile.getParentFile().exists()) {
							newFile.getParentFile().mkdirs();
						}
						OperateFile.fileChannelCopy(outputFile, newFile);
						// The returned path is web-relative, e.g. "/upload/img/name.ext", not the
						// real disk path used for the copy.
						path = transferpath+((relativeFolder!=null && !"".equals(relativeFolder)) ? "/"+relativeFolder : "")+"/"+outputFile.getName();
					}
					//删除缓存文件
					outputFile.delete();
					cleanSpace(folder);
					//转存失败时fileService返回以-1开头的值
					return path.startsWith("-1") ? "0" : path;
				}else{
					return "0";
				}
				
			} catch (Exception e) {
				logger.error("数据分片合并失败");
				return "0";
			}finally{
				mergeLock.unlock();
			}
		}
		return "0";
	}
	
	/**
	 * Lists only non-directory entries; the result is null when the folder is missing or
	 * unreadable, which getChunksNum counts as 0.
	 */
	private File[] getChunks(String folder){
		File targetFolder = new File(folder);
		return targetFolder.listFiles(new FileFilter() {//先排除可能有的其他文件夹
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return false;
				}
				return true;
			}
		});
	}
	
	private int getChunksNum(String folder){
		File[] filesList = getChunks(folder);
		if(filesList!=null)
			return filesList.length;
		else
			return 0;
	}
	
	private String randomFileName(String ext){
		String uid = UUID.randomUUID().toString().replace("-", "");
		return uid+"."+ext;
	}
	/**
	 * Deletes the plain files, then the folder; the result is false when the folder is missing or
	 * still holds a subdirectory, since a non-empty directory cannot be deleted.
	 */
	@Override
	public boolean cleanSpace(String folder) {
		File[] files = getChunks(folder);
		if(files!=null){
			for(File file : files){
				file.delete();
			}
		}
		//清除文件夹
		File garbage = new File(folder);
		boolean b = garbage.delete();
		if(!b){
			return false;
		}
		return true;
	}
}
