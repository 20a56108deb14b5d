/*
 * Contract for reference screens that supply titles and hosts that open lists, items or files.
 */
package com.lanlarex.mhchina.ui;

public interface ReferenceFragment {
	public static interface OpenHandler {
		public void openReferenceList(String path);
		public void openReferenceItem(String basePath, String item);
		public void openLocalFile(String title, String filename);
	}

	public String getTitle();
}
