/*
 * Callback through which a folder watcher passes a FileObserver event code to
 * BackupFragment.onChange.
 */
package com.dorreto.uninstaller.fragment.backup;

public interface onFileChangedListener {
	
	public void onChange(int msg);
}
