/*
 * Lists and extracts zip archives whose entry names may be encoded in UTF-8, EUC-KR or another
 * charset. Both entry points make zip4j read names as ISO8859-1, which maps each byte to one char,
 * so getFileName can recover the raw bytes and decode them again. unzip rejects any entry whose
 * resolved path leaves the destination before extracting it.
 */
package com.galleza.intra.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.UnzipParameters;

import org.apache.tika.parser.txt.CharsetDetector;
import org.apache.tika.parser.txt.CharsetMatch;

import timber.log.Timber;

public class ZipUtils {

	/**
	 * Zip 파일 내의 파일 명칭 들을 반환한다.
	 *
	 * @param src Zip 파일 정보
	 * @return 파일 명 배열
	 */
	public static String[] getFiles(File src) {
		// Any failure, such as an unreadable archive, is logged and yields an empty array instead
		// of an exception.
		String[] ret = new String[0];
		try {
			ZipFile zipFile = new ZipFile(src);
			zipFile.setFileNameCharset("ISO8859-1");
			List<?> zipFiles = zipFile.getFileHeaders();

			ret = new String[zipFiles.size()];

			for (int i = 0; i < zipFiles.size(); i++) {
				FileHeader fh = (FileHeader) zipFiles.get(i);
				ret[i] = getFileName(fh);
			}
		}
		catch (Exception ex) {
			Timber.e(ex);
			ret = new String[0];
		}
		return ret;
	}

	/**
	 * Zip 파일의 압축을 해제한다.
	 *
	 * @param src         Zip 파일 정보
	 * @param destination 디렉토리 정보
	 */
	public static void unzip(File src, File destination) throws Exception {
		try {
			if (!destination.isDirectory()) {
				//noinspection ResultOfMethodCallIgnored
				destination.mkdirs();
			}
			ZipFile zipFile = new ZipFile(src);
			zipFile.setFileNameCharset("ISO8859-1");

			UnzipParameters options = new UnzipParameters();

			List<?> files = zipFile.getFileHeaders();

			for (int i = 0; i < files.size(); i++) {
				FileHeader fh = (FileHeader) files.get(i);
				String fileName = getFileName(fh);
				// Each entry is checked just before it is extracted, so entries earlier in the
				// archive stay on disk when a later one is rejected.
				if (!isInsideDirectory(destination, new File(destination, fileName))) {
					throw new IOException("Zip entry is outside of the target directory: " + fileName);
				}
				zipFile.extractFile(fh, destination.getAbsolutePath(), options, fileName);
			}
		}
		catch (Exception ex) {
			Timber.e(ex);
			throw ex;
		}
	}

	/**
	 * UTF-8 로 다시 파일명 인코딩 (ISO8859-1 -> UTF-8)
	 * - UTF-8 로 복원되지 않으면 EUC-KR, 그 다음 감지된 문자셋으로 시도한다.
	 *
	 * @param fileHeader Zip 파일 헤더
	 * @return 변경된 파일명칭
	 */
	private static String getFileName(FileHeader fileHeader) {
		try {
			byte[] baseBytes = fileHeader.getFileName().getBytes("ISO8859-1");
			String utf8 = new String(baseBytes, "UTF-8");

			// Bytes that are not valid UTF-8 become replacement characters, which usually change
			// the re-encoded length, so equal lengths are taken as a correct decode.
			if (utf8.getBytes("UTF-8").length == baseBytes.length) {
				return utf8;
			}

			String euckr = new String(baseBytes, "EUC-KR");
			if (euckr.getBytes("EUC-KR").length == baseBytes.length) {
				return euckr;
			}

			CharsetDetector detector = new CharsetDetector();
			detector.setText(baseBytes);
			CharsetMatch match = detector.detect();
			// Falls back to Tika's best-guess charset, accepted only if it passes the same length
			// test; otherwise the ISO8859-1 name is returned as read.
			String name = match.getName();

			String detected = new String(baseBytes, name);
			if (detected.getBytes(name).length == baseBytes.length) {
				return detected;
			}
		}
		catch (Exception ex) {
			Timber.e(ex);
		}
		return fileHeader.getFileName();
	}

	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		String targetPath = file.getCanonicalPath();
		// The separator suffix stops a sibling such as "/d/out2" passing as inside "/d/out";
		// canonical paths resolve "../" first.
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}

	private static String ensureFileName(File destination, String sourceName) {
		String fileName = sourceName;
		File check = new File(destination, fileName);
		if (check.exists()) {
			String prefix = fileName;
			String suffix = "";

			int dotIndex = fileName.lastIndexOf(".");

			if (dotIndex > 0) {
				prefix = fileName.substring(0, dotIndex);
				suffix = fileName.substring(dotIndex, fileName.length());
			}

			int index = 0;
			do {
				// "a.txt" tries "a (1).txt", "a (2).txt" and so on until a free name; a
				// leading-dot name such as ".hidden" keeps no extension and becomes ".hidden (1)".
				fileName = String.format(Locale.KOREAN, "%s (%d)%s", prefix, ++index, suffix);
				check = new File(destination, fileName);
			}
			while (check.exists());
		}
		return fileName;
	}
}
