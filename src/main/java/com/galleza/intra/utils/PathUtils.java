/*
 * Builds file-system paths for lecture downloads, document exports and app files, and creates the
 * folders they need. Most paths start from getExternalStoragePath, which prefers the secondary
 * external files directory when one exists; lecture, course and document paths are then formatted
 * beneath it under Lectures/. Download files go into the public Documents folder under the app
 * name, each path fragment first cleaned by fixPathFragment.
 */
package com.galleza.intra.utils;

import android.os.Build;
import android.os.Environment;

import com.galleza.intra.App;
import com.galleza.intra.R;

import java.io.File;
import java.net.URI;
import java.util.Locale;

public final class PathUtils {
	public static final String CACHE_FILE_NAME = ".cache";
	public static final String CONF_FILE_NAME = ".conf";
	public static final String ASSET_BASE_URL = "file:///android_asset/";
	public static final String HTML_FILE_EXT = ".html";
	public static final String NO_MEDIA_NAME = ".nomedia";
	/**
	 * Paired by index with SubstituteChars: the reserved character at position i becomes the
	 * string at position i, so both arrays must keep the same length.
	 */
	private final static String[] ReservedChars = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
	private final static String[] SubstituteChars = {"-", "_", "_", "", "-", "(", "", "-", ")"};

	/**
	 * SD 카드 존재 여부
	 *
	 * @return 두 번째 외부 저장소 경로가 있으면 true
	 */
	public static boolean hasSDCard() {
		// getExternalFilesDirs is only called on KitKat and later; older releases always report no
		// SD card.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			//noinspection ConstantConditions
			File[] dirs = App.i().getExternalFilesDirs(null);
			if (dirs.length > 1) {
				if (dirs[1] != null) {
					String path = dirs[1].getAbsolutePath();
					return isNotBlank(path);    // not blank
				}
			}
		}
		return false;
	}

	/**
	 * 외부 저장소 경로 가져오기
	 *
	 * @return 외부 저장소 경로
	 */
	public static String getExternalStoragePath() {
		// Lecture File 정보
		File dir = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			File[] dirs = App.i().getExternalFilesDirs(null);
			// Index 1 is the secondary volume and index 0 is used when there is only one; a null
			// entry for an unavailable volume falls through to getExternalFilesDir below.
			dir = (dirs.length > 1 ? dirs[1] : dirs.length > 0 ? dirs[0] : null);
		}

		if (dir == null)
			dir = App.i().getExternalFilesDir(null);

		if (dir != null) {
			String path = dir.getAbsolutePath();

			// Callers append relative parts directly, so "/x/files" becomes "/x/files/" and
			// getLecturesPath then yields "/x/files/Lectures/".
			if (!path.endsWith("/"))
				path = String.format("%s/", path);
			return path;
		}

		// Last resort when no app-specific directory is available: the storage root plus the fixed
		// package path, which already ends in a slash.
		return Environment.getExternalStorageDirectory().getAbsolutePath() + getAbsoluteAppPath();
	}

	/**
	 * 캐시 디렉토리 경로
	 *
	 * @return 캐시 디렉토리 절대 경로
	 */
	public static String getCacheDirPath() {
		return App.i().getCacheDir().getAbsolutePath();
	}

	public static String getVideoPath(String courseName) {
		return String.format("%sLectures/%s/", getExternalStoragePath(), courseName);
	}

	public static String getLecturesPath() {
		return String.format("%sLectures/", getExternalStoragePath());
	}

	public static String getCoursePath(String courseName) {
		return String.format("%sLectures/%s/", getExternalStoragePath(), courseName);
	}

	public static String getLecturesPath(String courseName, int lectureId) {
		// Locale.ENGLISH keeps %d in ASCII digits; course "Math" with lecture 3 gives
		// "<storage>/Lectures/Math/3/".
		return String.format(Locale.ENGLISH, "%sLectures/%s/%d/", getExternalStoragePath(), courseName, lectureId);
	}

	public static String getLecturesVideoPath(String courseName, int lectureId) {
		// This path has no trailing slash and ends in ".../3/video".
		return String.format(Locale.ENGLISH, "%sLectures/%s/%d/%s", getExternalStoragePath(), courseName, lectureId, "video");
	}

	public static File getLecturesVideoDir(String courseName, int lectureId) {
		return IOUtils.ensureDir(getLecturesVideoPath(courseName, lectureId));
	}

	public static String getLecturesDocumentsPath(String courseName, int lectureId) {
		return String.format(Locale.ENGLISH, "%sLectures/%s/%d/%s/", getExternalStoragePath(), courseName, lectureId, "docs");
	}

	public static File getLecturesDocumentsDir(String courseName, int lectureId) {
		return IOUtils.ensureDir(getLecturesDocumentsPath(courseName, lectureId));
	}

	public static boolean isRemoteMedia(String url) {
		// Any string beginning with "http", including "https", counts as remote; a null url
		// throws.
		return url.startsWith("http");
	}

	public static String getLastBitFromUrl(URI uri) {
		return uri.toString().replaceFirst(".*/([^/?]+).*", "$1");
	}

	public static String getLastBitFromUrl(String url) {
		return url.replaceFirst(".*/([^/?]+).*", "$1");
	}

	public static File makeDirectory(String path) {
		File f = new File(path);
		if (!f.isDirectory())
			//noinspection ResultOfMethodCallIgnored
			f.mkdirs();
		return f;
	}

	/**
	 * Applies the substitutions in array order, cuts names longer than 127 characters to their
	 * first 126, then trims, so "Q&A: Part 1/2?" becomes "Q&A- Part 1_2".
	 */
	private static String fixPathFragment(String fileName) {
		for (int i = 0; i < ReservedChars.length; i++) {
			fileName = fileName.replace(ReservedChars[i], SubstituteChars[i]);
		}

		if (fileName.length() > 127) {
			fileName = fileName.substring(0, 126);
		}

		return fileName.trim();
	}


	public static File getExternalDocumentsDir(String appName) {
		File rootDir;

		// DIRECTORY_DOCUMENTS only exists from KitKat, so older releases build a Documents folder
		// under the storage root by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			rootDir = new File(Environment.getExternalStorageDirectory() + "/Documents");
		}
		else {
			rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		}

		File dir = new File(rootDir, appName);

		if (!dir.exists())
			//noinspection ResultOfMethodCallIgnored
			dir.mkdirs();

		return dir;
	}

	public static String getDownloadDirName() {
		return App.i().getString(R.string.app_name);
	}

	public static File getDownloadFile(String fileCategory, String lessonName, String fileName) {
		// Cleaning each fragment keeps names holding separators such as '/' from adding extra
		// directory levels.
		fileCategory = fixPathFragment(fileCategory);
		lessonName = fixPathFragment(lessonName);
		fileName = fixPathFragment(fileName);

		// Only the app folder is created here; the category and lesson folders are left to the
		// caller.
		File path = getExternalDocumentsDir(getDownloadDirName());

		File categoryRootDir = new File(path, fileCategory);
		File lessonDir = new File(categoryRootDir, lessonName);
		return new File(lessonDir, fileName);
	}

	/**
	 * 앱패키지 외부 디렉토리 가져오기
	 *
	 * @return 외부 디렉토리 정보
	 */
	public static File getExternalDirectory(String subject) {
		File dir = new File(getExternalStoragePath(), subject);
		//noinspection ResultOfMethodCallIgnored
		dir.mkdirs();
		// A .nomedia file tells media scanners to skip the folder's contents.
		IOUtils.ensureFile(new File(dir, NO_MEDIA_NAME), false);
		return dir;
	}

	/**
	 * 외부 디렉토리에서 파일을 가져온다. 파일이 없는 경우, 지정된 디렉토리내에 새로 생성한다.
	 *
	 * @param subject              주제 명
	 * @param name                 파일 명
	 * @param createFileIfNotExist 파일이 없는 경우, 새로운 파일 생성 여부
	 * @return 외부 파일 객체
	 */
	public static File getExternalFile(String subject, String name, boolean createFileIfNotExist) {
		File dir = new File(getExternalStoragePath(), subject);
		IOUtils.ensureDir(dir);

		File file = new File(dir, name);
		if (createFileIfNotExist)
			IOUtils.ensureFile(file, false);

		return file;
	}

	/**
	 * 내부 파일 가져오기
	 *
	 * @param name                 파일 명
	 * @param createFileIfNotExist 파일 존재하지 않을경우, 신규 생성 여부
	 * @return 파일 정보
	 */
	public static File getInternalFile(String subject, String name, boolean createFileIfNotExist) {
		File dir = new File(App.i().getFilesDir(), subject);
		IOUtils.ensureDir(dir);

		File file = new File(dir, name);
		if (createFileIfNotExist)
			IOUtils.ensureFile(file, false);

		return file;
	}

	/**
	 * 엡 하위 디렉토리 패스 가져오기 (SDCard/Android/data/{APP PACKAGE}/files/)
	 *
	 * @return 변경된 패스
	 */
	private static String getAbsoluteAppPath() {
		return "/Android/data/com.galleza.intra/files/";
	}

	public static boolean isBlank(final CharSequence cs) {
		int strLen;
		// Null and empty count as blank, as does any string made only of whitespace.
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(final CharSequence cs) {
		return !isBlank(cs);
	}

	//----------------------------------------------------------
	// 문자열 처리
	//----------------------------------------------------------
	// null인경우 빈 문자열 반환
	public static String emptyForNull(String data) {
		if (data == null) {
			return "";
		}
		return data;
	}



}
