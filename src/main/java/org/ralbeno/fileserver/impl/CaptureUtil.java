package org.ralbeno.fileserver.impl;

/**
 * Keeps the ffmpeg settings; nothing captures video yet.
 */
public class CaptureUtil {
	private static String ffmpegPath;
	private static String tempDir;

	public static void init(String ffmpegPath, String tempDir) {
		CaptureUtil.ffmpegPath = ffmpegPath;
		CaptureUtil.tempDir = tempDir;
	}
}
