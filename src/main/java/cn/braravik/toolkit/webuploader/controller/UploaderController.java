/*
 * Handles chunked uploads over HTTP. chunkfile stores each uploaded part as
 * UPLOADER_DIR/md5/chunk, and chunkCheck tells a resuming client whether a part of a given size is
 * already there. chunksMerge asks UploaderService to join the parts and reports the stored path,
 * while deleteChunk drops a folder of parts. A client sends its parts first, then calls
 * chunksMerge, or calls deleteChunk to abandon the upload. Name parameters pass the two private
 * checks before they become path pieces; answers are JSON text sent as text/html with caching
 * turned off.
 */
package cn.braravik.toolkit.webuploader.controller;

import cn.braravik.toolkit.common.BraravikConstant;
import cn.braravik.toolkit.fileservice.view.FileView;
import cn.braravik.toolkit.utilinterface.FileInterface;
import cn.braravik.toolkit.webuploader.service.UploaderService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.util.HtmlUtils;

@Controller
public class UploaderController {
	
	private FileInterface fileInterface;//file工具类
	private UploaderService uploaderService;//分块上传处理

	public UploaderService getUploaderService() {
		return uploaderService;
	}

	public void setUploaderService(UploaderService uploaderService) {
		this.uploaderService = uploaderService;
	}

	public FileInterface getFileInterface() {
		return fileInterface;
	}

	public void setFileInterface(FileInterface fileInterface) {
		this.fileInterface = fileInterface;
	}


	
	/**
	 * 保存分片
	 * @param request
	 * @param response
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	@RequestMapping(value="/uploaderchunkfile")
	public void chunkfile(HttpServletRequest request,HttpServletResponse response,String chunk,String md5) throws IllegalStateException, IOException{
		// A chunk or md5 that holds a path separator, or is . or .., would put the part outside
		// its md5 folder, so the request ends here with an empty response.
		if (!isSingleSegment(chunk) || !isSingleSegment(md5)) {
			return;
		}
		// The resolver is built only to test that the request is multipart/form-data; any other
		// request is ignored.
		CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver(
				request.getSession().getServletContext());
		// 检查form中是否有enctype="multipart/form-data"
		if (multipartResolver.isMultipart(request)) {
			// 强制类型转换
			MultipartHttpServletRequest multiRequest = (MultipartHttpServletRequest) request;
			// Every file field in the form is written under the same chunk name into
			// UPLOADER_DIR/md5, the layout that chunkCheck and chunksMerge read back; the upload
			// result is not used.
			Iterator<String> iter = multiRequest.getFileNames();
			while (iter.hasNext()) {
				MultipartFile file = multiRequest.getFile(iter.next());
				if (file != null) {
					FileView fv = new FileView(null, file.getInputStream(), chunk,BraravikConstant.UPLOADER_DIR+"/"+md5);
					fileInterface.upload(fv);
				}
			}
		}
	}
	
	
	/**
	 * 根据md5直接相似度为100%的相同文件,需要在此扩展
	 * @param request
	 * @param response
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	@RequestMapping(value="/uploadercheckfile")
	public void checkfile(HttpServletRequest request,HttpServletResponse response,String md5) throws IllegalStateException, IOException{
		// Answers ifExist 0 whatever the md5, so the client never skips a whole file and always
		// goes on to send its parts.
		response.setContentType("text/html");
		response.setHeader("Content-Type", "text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		PrintWriter out = response.getWriter();
		out.write("{\"ifExist\": 0}");
	}
	
	/**
	 * 断点续传检测当前chunk是否存在
	 * @param request
	 * @param response
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	@RequestMapping(value="/uploaderchunkCheck")
	public void chunkCheck(HttpServletRequest request,HttpServletResponse response,String chunkIndex,String md5,long size) throws IllegalStateException, IOException{
		// The service is asked only when both names pass the check; a part counts as present only
		// if its stored length equals size exactly, so a part cut short is sent again.
		boolean b = isSingleSegment(md5) && isSingleSegment(chunkIndex)
				&& uploaderService.chunkCheck(request.getSession().getServletContext().getRealPath(BraravikConstant.UPLOADER_DIR+"/"+md5+"/"+chunkIndex),size);
		
		response.setContentType("text/html");
		response.setHeader("Content-Type", "text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		PrintWriter out = response.getWriter();
		if(b){
			out.write("{\"ifExist\": 1}");
		}else{
			out.write("{\"ifExist\": 0}");
		}
	}
	
	
	/**
	 * 合并分片
	 * @param request
	 * @param response
	 * @param chunks
	 * @param ext
	 * @param md5
	 * @param relativeFolder
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	@RequestMapping(value="/uploaderchunksMerge")
	public void chunksMerge(HttpServletRequest request,HttpServletResponse response,int chunks,String ext,String md5,String relativeFolder) throws IllegalStateException, IOException{
		String filepath;
		// A failed check skips the merge and reuses the service's failure value "0"; for example,
		// relativeFolder "a/../b" yields flag 0.
		if (isSingleSegment(md5) && isSingleSegment(ext) && staysInsideFolder(relativeFolder)) {
			filepath = uploaderService.chunksMerge(request.getSession().getServletContext().getRealPath(BraravikConstant.UPLOADER_DIR+"/"+md5),ext,chunks,relativeFolder);
		} else {
			filepath = "0";
		}

		response.setContentType("text/html");
		response.setHeader("Content-Type", "text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		PrintWriter out = response.getWriter();
		if("0".equals(filepath)){
			// md5 is HTML-escaped before it goes into the JSON text; flag is 0 only when the path
			// is "0".
			out.write("{\"md5\":"+"\""+HtmlUtils.htmlEscape(md5)+"\",\"flag\":0,\"filepath\":\""+filepath+"\""+"}");
		}else{
			out.write("{\"md5\":"+"\""+HtmlUtils.htmlEscape(md5)+"\",\"flag\":1,\"filepath\":\""+filepath+"\""+"}");
		}
	}
	
	
	/**
	 * 清除分块垃圾内容
	 * @param request
	 * @param response
	 * @param md5
	 */
	@RequestMapping(value="/uploaderdeleteChunk")
	public void deleteChunk(HttpServletRequest request,HttpServletResponse response,String md5){
		// An empty md5 would make the path the uploader directory itself, so only a non-empty
		// single name reaches cleanSpace.
		if(md5!=null && !"".equals(md5) && isSingleSegment(md5)){
			uploaderService.cleanSpace(request.getSession().getServletContext().getRealPath(BraravikConstant.UPLOADER_DIR+"/"+md5));	
		}
	}

	/**
	 * Accepts null and any name without / or \ other than . and ..; for example "7" and "" pass,
	 * while "a/b" and ".." fail.
	 */
	private static boolean isSingleSegment(String name) {
		return name == null || (!".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0);
	}

	/**
	 * Splits on both separators and rejects the path if any piece is exactly ..; "x/..y" passes,
	 * "x/../y" fails, and null passes.
	 */
	private static boolean staysInsideFolder(String relativeFolder) {
		if (relativeFolder == null) {
			return true;
		}
		for (String part : relativeFolder.split("[/\\\\]")) {
			if ("..".equals(part)) {
				return false;
			}
		}
		return true;
	}
}
