/*
 * Callback through which a file copy reports its current progress as an int size.
 */
package com.dorreto.uninstaller.fragment.all;

public interface ProcessCallback {
	void onProcess(int cursize);
}
