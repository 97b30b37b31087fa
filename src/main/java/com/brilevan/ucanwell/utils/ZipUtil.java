/*
 * Extracts every file entry of a zip archive into a target directory, returning true on success
 * and false after printing any failure. Entries are listed by a ZipInputStream, while their bytes
 * are read through a ZipFile opened on the same archive. Each output path is checked by
 * isInsideDir before it is written. Directory entries are skipped, and parent directories are
 * created when a file needs them.
 */
package com.brilevan.ucanwell.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	/**
	 * 解压zip到指定的路径
	 * @param srcFilePath
	 * 			ZIP的名称
	 * @param dstDirPath
	 * 			要解压缩路径
	 */
	public static boolean zipDecompression(String srcFilePath,String dstDirPath){
		ZipInputStream inZip = null;
		ZipFile zipFile = null;
		try {
			File file = new File(srcFilePath);
			zipFile = new ZipFile(file);
			inZip = new ZipInputStream(new FileInputStream(file));
			ZipEntry zipEntry;
			String szName = "";
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					continue;
				} else {
					// 获取文件的输出流
					File temp = new File(dstDirPath, szName);
					// A name such as ../x resolves outside the target directory, so the
					// IOException aborts the whole extraction and the method returns false.
					if (!isInsideDir(new File(dstDirPath, ""), temp)) {
						throw new IOException("Zip entry outside target dir: " + szName);
					}
					if (!temp.getParentFile().exists()) {
						temp.getParentFile().mkdirs();
					}
					OutputStream out = new FileOutputStream(temp);
					InputStream in = null;
					try {
						// 读取（字节）字节到缓冲区
						in = zipFile.getInputStream(zipEntry);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							// 从缓冲区（0）位置写入（字节）字节
							out.write(buffer, 0, len);
						}
						out.flush();
					} finally {
						try {
							out.close();
						} finally {
							if (in != null) {
								in.close();
							}
						}
					}
				}
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (inZip != null) {
				try {
					inZip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only after a caught failure; files already written before it stay on disk.
		return false;
	}

	private static boolean isInsideDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/outX from matching the prefix
		// /data/out.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return targetPath.startsWith(dirPath);
	}
}
