/*
 * Copies a file through NIO channels; the nested try/finally blocks close the output and then the
 * input, even if opening the target or the copy throws.
 */
package cn.braravik.toolkit.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class OperateFile {

	/**
	 * fileChannelCopy:(用文件通道将source复制到target). <br/>
	 *
	 * @param source
	 * @param target
	 * @throws IOException
	 */
	public static void fileChannelCopy(File source, File target) throws IOException {
		FileInputStream fis = new FileInputStream(source);
		try {
			FileOutputStream fos = new FileOutputStream(target);
			try {
				FileChannel in = fis.getChannel();
				FileChannel out = fos.getChannel();
				long position = 0;
				long size = in.size();
				// transferTo may move fewer bytes than asked, so the loop resumes from the new
				// position until the size read at the start has been copied; an empty source
				// leaves an empty target.
				while (position < size) {
					position += in.transferTo(position, size - position, out);
				}
			} finally {
				fos.close();
			}
		} finally {
			fis.close();
		}
	}

}
