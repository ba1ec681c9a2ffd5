/*
 * Runs JobManager.JobStatusThread directly on jobs created by the session's provider and counts
 * how often it calls the given Runnable; job ids 2 and 3 leave it uncalled, and job id 1 calls it
 * once.
 */
package com.brinera.calcmgr.deploy;

import static org.junit.Assert.assertEquals;

import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.core.ShellFixture;

import org.junit.Test;

/** The monitor of an EPMA job (stubs/data/epma-dimserver.xml) runs the status thread once the job completed. */
public class JobManagerTest {

	@Test
	public void runsTheStatusThreadOnlyForACompletedJob() throws Exception {
		CalcMgrSession session = ShellFixture.shell().getSession();
		// A one-element array, so the anonymous Runnable can increment a count held in an
		// effectively final local.
		final int[] runs = new int[1];
		Runnable statusThread = new Runnable() {
			public void run() {
				runs[0]++;
			}
		};
		for (int jobId : new int[] { 2, 3 }) {
			// run() is called directly, not started as a thread, and each iteration creates a
			// fresh job.
			new JobManager.JobStatusThread(session.getEPMAProvider().createJob(session.getUserToken()), jobId, statusThread).run();
		}
		assertEquals(0, runs[0]);
		new JobManager.JobStatusThread(session.getEPMAProvider().createJob(session.getUserToken()), 1, statusThread).run();
		assertEquals(1, runs[0]);
	}
}
