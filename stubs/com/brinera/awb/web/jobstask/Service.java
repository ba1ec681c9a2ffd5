package com.brinera.awb.web.jobstask;

import com.brinera.awb.web.common.BaseService;
import com.brinera.awb.web.common.DimensionServiceException;
import com.brinera.awb.webservice.datatypes.JobAttachment;
import com.brinera.awb.webservice.datatypes.JobAttachmentBatchLocator;
import com.brinera.awb.webservice.datatypes.JobInformation;
import com.brinera.awb.webservice.datatypes.JobStatus;
import com.brinera.awb.webservice.util.DimensionServer;
import com.brinera.bpm.webservice.util.Server;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Stand-in for the job-task client of EPMA, as provider/epma/EPMAJobService calls it: the status and attachments of
 * a job (a deployment), answered from the jobs of the in-process DimensionServer. Attachments are numbered from 1 in
 * the order of the data file, and their text is one batch. A job with endStatus has it once seconds have passed since
 * the first request for the job.
 */
public class Service extends BaseService {
	public Service(Server server) {
		super(server);
	}

	public JobInformation getJobInformation(String sessionID, int jobID) throws DimensionServiceException {
		Element job = DimensionServer.getInstance().getJob(sessionID, jobID);
		List<Element> attachments = DimensionServer.children(job, "attachment");
		JobAttachment[] list = new JobAttachment[attachments.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = new JobAttachment(attachments.get(i).getAttribute("name"), i + 1);
		}
		String status = job.getAttribute("status");
		if (job.hasAttribute("endStatus")) {
			if (!job.hasAttribute("firstRequest")) {
				job.setAttribute("firstRequest", String.valueOf(System.currentTimeMillis()));
			}
			if (System.currentTimeMillis() - Long.parseLong(job.getAttribute("firstRequest")) >= 1000 * Long.parseLong(job.getAttribute("seconds"))) {
				status = job.getAttribute("endStatus");
			}
		}
		return new JobInformation(new JobStatus(status), list);
	}

	/**
	 * The text of the attachment; batches after the first are empty.
	 */
	public String getJobBatchAttachment(JobAttachmentBatchLocator locator) throws DimensionServiceException {
		Element job = DimensionServer.getInstance().getJob(locator.getSessionID(), locator.getJobID());
		List<Element> attachments = DimensionServer.children(job, "attachment");
		int index = locator.getAttachmentID() - 1;
		if (index < 0 || index >= attachments.size()) {
			throw new DimensionServiceException("Unknown attachment " + locator.getAttachmentID() + " of job " + locator.getJobID());
		}
		return locator.getBatchSequenceID() == 1 ? attachments.get(index).getTextContent() : "";
	}
}
