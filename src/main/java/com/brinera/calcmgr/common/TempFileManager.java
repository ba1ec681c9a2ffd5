package com.brinera.calcmgr.common;

import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.common.mbeans.TempFileMXBean;
import com.brinera.calcmgr.core.ShutdownManager;
import com.brinera.calcmgr.interfaces.IShutdown;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates the temporary files of the server, keeps track of them and deletes those still left at shutdown.
 * The count and the list of the files are shown by the TempFile MBean.
 */
public class TempFileManager implements TempFileMXBean, IShutdown {
	public static final String MBEAN_NAME = "TempFile";
	private static TempFileManager manager = null;

	private final List<File> files = new ArrayList<File>();

	private TempFileManager() {
	}

	public static synchronized TempFileManager getInstance() {
		if (manager == null) {
			manager = new TempFileManager();
			ShutdownManager.add(manager);
			MBeansManager.getInstance().registerMBean(MBEAN_NAME, manager);
		}
		return manager;
	}

	public File createTempFile(String prefix, String suffix) throws IOException {
		File file = File.createTempFile(prefix, suffix);
		synchronized (files) {
			removeDeleted();
			files.add(file);
		}
		return file;
	}

	/** @return the number of temporary files that still exist */
	public int getTempFileCount() {
		synchronized (files) {
			removeDeleted();
			return files.size();
		}
	}

	/** @return the paths of the temporary files that still exist, one a line */
	public String getState() {
		StringBuilder b = new StringBuilder();
		synchronized (files) {
			removeDeleted();
			for (File file : files) {
				b.append(file.getAbsolutePath()).append('\n');
			}
		}
		return b.toString();
	}

	/** Deletes the temporary files that are left. */
	public void shutDown() {
		synchronized (files) {
			removeDeleted();
			CalcManagerTraceMessages.trace(CalcManagerTraceMessages.CLEANUP_TEMPFILES, String.valueOf(files.size()));
			for (File file : files) {
				file.delete();
			}
			files.clear();
		}
	}

	private void removeDeleted() {
		for (Iterator<File> it = files.iterator(); it.hasNext();) {
			if (!it.next().exists()) {
				it.remove();
			}
		}
	}
}
