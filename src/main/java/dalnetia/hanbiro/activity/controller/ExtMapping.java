/*
 * Maps a file path to a kind using the text after its last dot, compared in lower case. isGraphics
 * checks for four image types, and getResourceExt picks a file-type icon, falling back to a
 * default one. Both are static and keep no state.
 */
package dalnetia.hanbiro.activity.controller;

import dalnetia.hanbiro.activity.R;

public class ExtMapping {
	public static boolean isGraphics(String path) {
		// With no dot, lastIndexOf gives -1, so index + 1 is 0 and the whole path is taken as the
		// extension: "readme" is not an image, while "photo.JPG" becomes "jpg" and is. A path
		// ending in a dot gives an empty extension. A null path throws NullPointerException.
		int index = path.lastIndexOf(".");
		String ext = path.substring(index + 1, path.length()).toLowerCase();
		if (ext.equals("bmp") || ext.equals("gif") || ext.equals("jpg")
				|| ext.equals("png"))
			return true;
		return false;
	}

	public static int getResourceExt(String path) {
		// Same extension rule as isGraphics, so a dot in a folder name, as in "dir.v2/readme",
		// gives "v2/readme", which falls to etc_default.
		int index = path.lastIndexOf(".");
		String ext = path.substring(index + 1, path.length()).toLowerCase();

		// Each known extension is checked in turn and the first exact match wins. "report.docx"
		// returns etc_docx, not etc_doc, because equals compares the whole string. "movie.mkv"
		// matches nothing and returns etc_default.
		return ext.equals("asp") ? R.drawable.etc_asp
				: ext.equals("avi") ? R.drawable.etc_avi
						: ext.equals("bmp") ? R.drawable.etc_bmp
								: ext.equals("chm") ? R.drawable.etc_chm
										: ext.equals("cloud") ? R.drawable.etc_cloud
												: ext.equals("css") ? R.drawable.etc_css
														: ext.equals("csv") ? R.drawable.etc_csv
																: ext.equals("doc") ? R.drawable.etc_doc
																		: ext.equals("docx") ? R.drawable.etc_docx
																				: ext.equals("exe") ? R.drawable.etc_exe
																						: ext.equals("gif") ? R.drawable.etc_gif
																								: ext.equals("gz") ? R.drawable.etc_gz
																										: ext.equals("html") ? R.drawable.etc_html
																												: ext.equals("hwp") ? R.drawable.etc_hwp
																														: ext.equals("java") ? R.drawable.etc_java
																																: ext.equals("jpg") ? R.drawable.etc_jpg
																																		: ext.equals("js") ? R.drawable.etc_js
																																				: ext.equals("jsp") ? R.drawable.etc_jsp
																																						: ext.equals("mp3") ? R.drawable.etc_mp3
																																								: ext.equals("mp4") ? R.drawable.etc_mp4
																																										: ext.equals("pdf") ? R.drawable.etc_pdf
																																												: ext.equals("php") ? R.drawable.etc_php
																																														: ext.equals("png") ? R.drawable.etc_png
																																																: ext.equals("ppt") ? R.drawable.etc_ppt
																																																		: ext.equals("pptx") ? R.drawable.etc_pptx
																																																				: ext.equals("rar") ? R.drawable.etc_rar
																																																						: ext.equals("smi") ? R.drawable.etc_smi
																																																								: ext.equals("swf") ? R.drawable.etc_swf
																																																										: ext.equals("txt") ? R.drawable.etc_txt
																																																												: ext.equals("wav") ? R.drawable.etc_wav
																																																														: ext.equals("wmv") ? R.drawable.etc_wmv
																																																																: ext.equals("xls") ? R.drawable.etc_xls
																																																																		: ext.equals("xlsx") ? R.drawable.etc_xlsx
																																																																				: ext.equals("zip") ? R.drawable.etc_zip
																																																																						: R.drawable.etc_default;
	}
}
