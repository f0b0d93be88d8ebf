package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Xml;

import com.zalvevik.gba.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;

/**
 * Decorator which loads the layout the user has configured from a file named:<pre>
 * {layoutDir}/{name}-{width}x{height}[-kbopen].xml
 * </pre>
 * If the kb open layout doesn't exist, it will fall back to the not-open layout.
 * If the file can't be read or has no video entry, the wrapped default layout is used.
 */
public class OverlayLayoutCache implements OverlayLayout {
	private final String name;
	private final OverlayLayout defaultLayout;

	public OverlayLayoutCache(String romName, OverlayLayout baseLayout) {
		this.name = romName;
		this.defaultLayout = baseLayout;
	}

	public OverlayLayoutCache(String romName, Context context) {
		this(romName, new DefaultOverlayLayout(context));
	}

	@Override
	public Map<String, Rect> getDefaultLayout(int maxWidth, int maxHeight, boolean kbOpen) {
		return defaultLayout.getDefaultLayout(maxWidth, maxHeight, kbOpen);
	}

	@Override
	public Map<String, Rect> getLayout(int maxWidth, int maxHeight, boolean kbOpen) {
		// If a kb-open layout file is missing, the layout saved for the same size without the
		// keyboard is read instead.
		File cacheFile = getCacheFile(maxWidth, maxHeight, kbOpen);
		if (kbOpen && !cacheFile.exists()) {
			cacheFile = getCacheFile(maxWidth, maxHeight, false); // use the one from before the keyboard was opened
		}
		Map<String, Rect> cachedLayout = readLayoutFile(cacheFile);
		// A file that parses but has no video entry counts as a failure, so the video always has a
		// rect.
		if (cachedLayout == null || !cachedLayout.containsKey("video")) { // send default on failure
			cachedLayout = defaultLayout.getLayout(maxWidth, maxHeight, kbOpen);
		}
		return cachedLayout;
	}

	public File getCacheFile(int maxWidth, int maxHeight, boolean kbOpen) {
		// The name is URI-encoded so characters such as slashes cannot break the path; Locale.US
		// keeps the digits ASCII, e.g. "foo-800x480.xml".
		String fileName = String.format(Locale.US, "%s-%dx%d", Uri.encode(name), maxWidth, maxHeight);
		if (kbOpen) {
			fileName += "-kbopen";
		}
		fileName += ".xml";
		return new File(StoragePaths.getLayoutDirectory(), fileName);
	}

	/**
	 * Returns null on any failure (missing file, bad XML, malformed bounds), and then the caller
	 * falls back to the default layout.
	 */
	private static Map<String, Rect> readLayoutFile(File cacheFile) {
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(new FileInputStream(cacheFile));
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(input, "UTF-8");
			Map<String, Rect> layout = new HashMap<String, Rect>();
			for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
				// Only control elements count; a later control with the same type replaces an
				// earlier one.
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("control")) {
					String type = parser.getAttributeValue(null, "type");
					if (type != null) { // skip controls without a type
						// bounds must be four comma-separated integers, left, top, right, bottom;
						// a missing or short value throws, and the whole file is rejected.
						Rect bounds = parseRect(parser.getAttributeValue(null, "bounds"));
						layout.put(type, bounds);
					}
				}
			}
			return layout;
		} catch (Exception ex) {
			return null;
		} finally {
			// A close failure is ignored so it cannot replace the result already chosen.
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Throws when bounds is null, has fewer than four tokens or has a non-integer token.
	 */
	private static Rect parseRect(String bounds) {
		StringTokenizer st = new StringTokenizer(bounds, ",");
		return new Rect(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
	}
}
