/*
 * Lazily builds and caches a single FastDFS tracker connection. On the first getTrackerServer
 * call, configpath is resolved against the web app's real path through the request bound to the
 * current thread. The FastDFS client is initialised from that file and the connection is kept for
 * later calls, so setConfigpath must be called before that first call.
 */
package cn.braravik.toolkit.fileservice.fastdfs.manager;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class FastdfsServiceManager {

	private TrackerServer trackerServer;
	private String configpath;

	public TrackerServer getTrackerServer() throws FileNotFoundException, IOException, Exception {
		if (trackerServer == null) {
	        HttpServletRequest request = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
	        String confpath=request.getSession().getServletContext().getRealPath(configpath);
	        
			ClientGlobal.init(confpath);
			TrackerClient tracker = new TrackerClient();
			trackerServer = tracker.getConnection();
		}
		return trackerServer;
	}

	/**
	 * A connection set here is returned as-is, and the config-file initialisation is skipped.
	 */
	public void setTrackerServer(TrackerServer trackerServer) {
		this.trackerServer = trackerServer;
	}

	public String getConfigpath() {
		return configpath;
	}
	public void setConfigpath(String configpath) {
		this.configpath = configpath;
	}
}
