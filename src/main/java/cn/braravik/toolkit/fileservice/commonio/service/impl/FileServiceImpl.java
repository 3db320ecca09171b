/*
 * Stores, deletes and reads files on the web application's own disk by mapping each virtual path
 * through the servlet context's real path. Every operation looks up the request bound to the
 * current thread, so it must run inside a request that Spring's request context knows about. Each
 * resolved file is then checked by isInsideRoot, which canonicalises both paths and refuses
 * anything outside the application root. Failures come back as "-1" from upload and delete, or
 * null from download, rather than being thrown.
 */
package cn.braravik.toolkit.fileservice.commonio.service.impl;

import cn.braravik.toolkit.fileservice.FileService;
import cn.braravik.toolkit.fileservice.view.FileView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class FileServiceImpl implements FileService {

	@Override
	public String upload(FileView fv) {
		// Stays "-1" unless the copy finishes, so any exception below still yields "-1".
		String filevisiturl="-1";
		InputStream fis=null;
		OutputStream os=null;
		try{
		    //文件源   
			if(fv.getIs()!=null){
				// A supplied stream takes priority over a File; if neither is set there is nothing
				// to upload.
				fis=fv.getIs();
			}else if(fv.getFile()!=null){
				fis =new FileInputStream(fv.getFile());
			}else{
				return filevisiturl;
			}

	        // A request must be bound to this thread; otherwise this throws, nothing is written and
	        // "-1" is returned.
	        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
	        
		    //文件目标   
		    ServletContext context=request.getSession().getServletContext();
		    // Example: path "/img" and uploadname "a.png" resolve to the real path of
		    // "/img/a.png"; if the container cannot map it, getRealPath gives null, the File
		    // constructor throws, and "-1" is returned.
		    File destFile=new File(context.getRealPath(fv.getPath()+"/"+fv.getUploadname()));
		    // Names such as "../x" that canonicalise outside the web root are refused before any
		    // directory is created.
		    if(!isInsideRoot(context, destFile)){
		    	return filevisiturl;
		    }
		    if(!destFile.getParentFile().exists()){
		    	destFile.getParentFile().mkdirs();
		    }
		    os=new FileOutputStream(destFile);
		    byte[] buffer=new byte[1024];
		    int length=0;
		    //将源文件写入到目标文件中   
		    while(-1!=(length=fis.read(buffer))){
		       os.write(buffer,0,length);
		    }
		    // The value returned is the virtual path, not the disk path.
		    filevisiturl=fv.getPath()+"/"+fv.getUploadname();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Both streams are closed here, including one the caller supplied through getIs().
			if(os!=null){
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis!=null){
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return filevisiturl;
	}

	@Override
	public String delete(String path) {
        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		ServletContext context=request.getSession().getServletContext();
		File destFile=new File(context.getRealPath(path));
		if(!isInsideRoot(context, destFile)){
			return "-1";
		}
		// "0" is returned whether or not a file existed at that path.
		if(destFile.exists()){
			destFile.delete();
		}
		
		return "0";
	}

	@Override
	public InputStream download(String path) {
		HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		ServletContext context=request.getSession().getServletContext();
		File destFile=new File(context.getRealPath(path));
		if(!isInsideRoot(context, destFile)){
			return null;
		}
		if(destFile.exists()){
			try {
				// The caller owns the returned stream and must close it.
				return new FileInputStream(destFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Example: a root of /app gives the prefix /app/, so /app/img/a.png passes and /app itself
	 * passes by equality. /app2/x fails because the separator is part of the prefix.
	 */
	private static boolean isInsideRoot(ServletContext context, File target) {
		String root = context.getRealPath("/");
		// getRealPath("/") is null when the container cannot map to disk, and then every path is
		// refused.
		if (root == null) {
			return false;
		}
		try {
			String base = new File(root).getCanonicalPath();
			String path = target.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
