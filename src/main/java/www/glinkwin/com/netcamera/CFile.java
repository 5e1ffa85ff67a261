package www.glinkwin.com.netcamera;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * The app's folder on external storage: pictures (.jpeg) and records (.avi) live there.
 */
public class CFile {
	private static CFile instance;

	/** Folder of the app's files, ending in "/". */
	public String filePath;

	private CFile() {
		updatePath();
	}

	public static synchronized CFile getInstance() {
		if (instance == null)
			instance = new CFile();
		else
			instance.updatePath();
		return instance;
	}

	// Follows the storage root (it may change, e.g. between tests) and makes the folder.
	private void updatePath() {
		filePath = Environment.getExternalStorageDirectory() + "/NetCamera/";
		File dir = new File(filePath);
		if (!dir.isDirectory())
			dir.mkdirs();
	}

	/** Adds the names of the files in path whose extension is ext (any case), sorted. */
	public void getFileList(List<String> list, String path, String ext) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		int start = list.size();
		for (File f : files) {
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			if (f.isFile() && dot >= 0 && name.substring(dot + 1).equalsIgnoreCase(ext))
				list.add(name);
		}
		Collections.sort(list.subList(start, list.size()));
	}

	/** Writes bitmap as a JPEG file filePath + name. */
	public void saveBitmap(Bitmap bitmap, String name) throws IOException {
		if (bitmap == null)
			throw new IOException("no picture to save");
		File dir = new File(filePath);
		if (!dir.isDirectory())
			dir.mkdirs();
		OutputStream out = new FileOutputStream(new File(dir, name));
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
				throw new IOException("JPEG compression failed: " + name);
			out.flush();
		} finally {
			out.close();
		}
	}
}
