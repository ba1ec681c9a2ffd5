/*
 * Runs as a job thread that applies database property changes to an Essbase cube and, when a
 * desired dimension list is supplied, rewrites the outline's dimension order and dense/sparse
 * storage to match it. run takes a class-wide write lock, chooses one of three paths, and each
 * path splits the job into weighted subtasks on the inherited task. Earlier steps leave state that
 * later steps read: readDimensions, changeObserved, outLine and isASO. The order is therefore
 * load, prepare, verify, then save. For Planning sources, Planning is told before the outline
 * change and told afterwards with the resulting dimension XML, or with null if the update failed.
 * The job completes with 256 when no thread messages were recorded and 1024 otherwise, and the
 * collected messages stay available through getMessages.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.base.IEssBaseObject;
import com.essbase.api.base.IEssIterator;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.metadata.IEssCubeOutline;
import com.essbase.api.metadata.IEssDimension;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.core.CalcMgrSession;
import com.brinera.calcmgr.core.MessageManager;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.job.JobTask;
import com.brinera.calcmgr.job.JobThread;
import com.brinera.calcmgr.metadata.CMDimension;
import com.brinera.calcmgr.metadata.IDimension;
import com.brinera.calcmgr.provider.epma.PlanningDimensionSorter;
import com.brinera.calcmgr.provider.planning.PlanningProvider;
import com.brinera.calcmgr.xml.SAXXmlFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Thread for updating database properties and for updating dimension
 * information. If any change in dimension order or density is noticed and the
 * source is Planning, calls the underneath Planning app to update/refresh its
 * dimension information.
 */
public final class DatabasePropertiesUpdateThread extends JobThread {

	//Lock for this class
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/**
	 * Used once in the constructor to read the date format, and later to reach the Planning
	 * provider for notifications.
	 */
	private CalcMgrSession calcSession;

	/**
	 * Supplies the cube, application and OLAP server. run removes and expires it in its finally
	 * block, so an instance can run only once.
	 */
	private JAPISession session;

	/**
	 * The caller's map itself is modified, because the constructor adds the date-format entry to
	 * it.
	 */
	private Map<String, String> propertiesMap;

	/**
	 * Desired dimension order and density. run sorts it in place, which also reorders the caller's
	 * list. When the outline is written, density 1 means dense and any other value means sparse.
	 */
	private List<IDimension> updatedDimensions;

	/**
	 * Dimensions as Essbase currently holds them, filled by loadDimensionsFromEssbase and searched
	 * by name in prepareNewDimensionOrderAndSparsity.
	 */
	private List<IDimension> readDimensions;

	/**
	 * Opened only when a change was observed. saveOutline closes it, and run's finally closes it
	 * again if it is still open.
	 */
	private IEssCubeOutline outLine;

	private boolean isSourcePlanning;

	/**
	 * Gates the outline edit, verify, save and both Planning notifications. While it is false,
	 * those steps only report progress.
	 */
	private boolean changeObserved = false;

	private String applicationName;

	private String databaseName;

	/**
	 * Set in run from the application's storage type. For ASO, density is ignored in both
	 * comparison and update, and the save discards all data.
	 */
	private boolean isASO = false;
	
	/**
	 * Snapshot of the thread messages taken in run's finally block, after every step has reported.
	 */
	private String messages = null;
	
	private static final String MAXL_SESSION_ID = "EASLITE_MAXL_SESSION";

	/**
	 * Key under which the configured date format is put into the properties map.
	 */
	private static final String USE_DATE_FORMAT = "USE_DATE_FORMAT";

	/**
	 * Default constructor
	 */
	public DatabasePropertiesUpdateThread() {
		// Leaves the session, the properties and the dimensions unset. The other constructor is
		// the one that supplies everything run dereferences.
		super(ResourceUtils.getLocale());
	}
	
	/**
	 * Constructor
	 * 
	 * @param locale
	 *            Locale
	 * @param calcSession
	 *            CalcMgrSession Current CalcMgr session
	 * @param session
	 *            Session
	 * @param propertiesMap
	 *            Map of properties
	 * @param updatedDimensions
	 *            List of dimensions
	 * @param isSourcePlanning
	 *            boolean Is source planning
	 */
	public DatabasePropertiesUpdateThread(final Locale locale,
			final CalcMgrSession calcSession, final JAPISession session,
			final Map<String, String> propertiesMap,
			final List<IDimension> updatedDimensions, final boolean 
					isSourcePlanning) {

		super(locale);
		this.calcSession = calcSession;
		this.session = session;
		this.updatedDimensions = updatedDimensions;
		this.propertiesMap = propertiesMap;
		this.isSourcePlanning = isSourcePlanning;
		// The names are copied here so getApplicationName and getDatabaseName still work after
		// dispose has nulled the session.
		applicationName = session.appName;
		databaseName = session.cubeName;
		// A null properties map simply skips the date-format injection.
		if (null != this.propertiesMap) {
			this.propertiesMap.put(DatabasePropertiesUpdateThread.USE_DATE_FORMAT, 
					getConfiguredDateFormat(calcSession));
		}
	}

	/**
	 * @see com.brinera.calcmgr.job.JobThread#run()
	 */
	public void run() {
		super.run();
		
		//To ensure only one thread to perform update of dimension @ one time
		lock.writeLock().lock();
		
		// Forces message collection on for this job, because the completion codes depend on
		// retrieveMessages. The caller's previous setting is restored in finally.
		final boolean msgManagerEnabled = MessageManager.isEnabled();
		MessageManager.setEnabled(true);

		try {
			session.getCube().setActive();
			IEssOlapApplication application = session.application;
			if (((Object)application.getDataStorageType()).equals(
					IEssOlapApplication.EEssDataStorageType.ASO)){
				isASO = true;
			}
			// A null or empty dimension list means only the properties are updated. Otherwise the
			// outline path runs, with Planning notifications when the source is Planning.
			if (null != updatedDimensions && (!updatedDimensions.isEmpty())) {
				// The comparison in compareForChangeInDensityOrOrder is positional. The order this
				// sorter produces is therefore what gets compared against Essbase and what the
				// outline is rearranged into.
				Collections.sort(updatedDimensions,
						new PlanningDimensionSorter());
				if (this.isSourcePlanning) {
					updateDBPropertiesWithOutlineAndNotify();
				} else {
					updateDBPropertiesWithOutline();
				}
			} else {
				updateOnlyDBProperties();
			}			
		} catch (Exception e) {
			// Reached only for failures outside the path methods, such as setActive, because those
			// methods catch their own errors. finally still performs the cleanup and the unlock.
			addErrorMessageToMessageManager(e);
			super.setComplete(1024);
			return;
		} finally {
			messages = MessageManager.retrieveMessages();
			try {
				// Covers the case where prepareNewDimensionOrderAndSparsity opened the outline but
				// saveOutline was never reached.
				if (outLine != null && outLine.isOpen()) {
					outLine.close();
				}
			} catch (EssException e) {
				//Ignore
			}
			try {
				if (session.getCube().isActive()) {
					session.getCube().clearActive();
				}
			} catch (EssException e) {
				//Ignore
			}
			// remove and expired are attempted separately and their failures ignored, so the
			// message-manager restore and the unlock below always run.
			if (null != session) {
				try {
					session.remove();
				} catch (Exception e) {
					// ignore
				}
				try {
					session.expired();
				} catch (Exception e) {
					// ignore
				}
			}
			MessageManager.setEnabled(msgManagerEnabled);
			// The unlock sits last in finally, so the write lock is released on every exit path,
			// including the early return.
			lock.writeLock().unlock();
		}
	}

	/**
	 * @see com.brinera.calcmgr.job.JobThread#dispose()
	 */
	public void dispose() {
		// Drops references so they can be collected. The application and database names stay
		// readable.
		super.dispose();
		calcSession = null;
		session = null;
		propertiesMap = null;
		updatedDimensions = null;
		readDimensions = null;
		outLine = null;
	}
	
	/**
	 * Returns all messages 
	 * @return
	 *        String Messages
	 */
	public String getMessages() {
		return messages;
	}
	
	/**
	 * @return
	 *         String Name of application to which job was submitted
	 */
	public String getApplicationName() {
		return applicationName;
	}
	
	/**
	 * @return
	 *         String Name of database to which job was submitted
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/*
	 * This method performs following sub-task. It updates database properties
	 * and updates essbase dimension density/order.
	 */
	private void updateDBPropertiesWithOutline() {
		// Subtask weights sum to 100. Any step that throws skips the steps after it.
		task.setSubTaskCount(5);
		task.getTask(0).setPercentThreshold(10);
		task.getTask(1).setPercentThreshold(10);
		task.getTask(2).setPercentThreshold(10);
		task.getTask(3).setPercentThreshold(20);
		task.getTask(4).setPercentThreshold(50);
		try {
			updateDatabaseProperties(task.getTask(0));
			loadDimensionsFromEssbase(task.getTask(1));
			prepareNewDimensionOrderAndSparsity(task.getTask(2));
			verifyOutline(task.getTask(3));
			saveOutline(task.getTask(4));
		} catch (Exception e) {
			addErrorMessageToMessageManager(e);
		} finally {
			// updateDatabaseProperties records failures as messages instead of throwing, so a
			// property failure lets the outline steps continue but still ends with 1024.
			if (MessageManager.retrieveMessages() == null) {
				super.setComplete(256);	
			} else {
				super.setComplete(1024);						
			}
		}
	}

	/*
	 * This method performs following sub-task. It updates database properties
	 * and updates essbase dimension density/order. It then checks if notify
	 * planning is necessary and if yes notify planning of the changes made to
	 * Essbase
	 */
	private void updateDBPropertiesWithOutlineAndNotify() {
		// Seven subtasks weighted 10+10+10+10+10+40+10 = 100. Indexes 3–5 are used inside
		// updateEssbase and index 6 for the closing notification.
		task.setSubTaskCount(7);
		task.getTask(0).setPercentThreshold(10);
		task.getTask(1).setPercentThreshold(10);
		task.getTask(2).setPercentThreshold(10);
		task.getTask(3).setPercentThreshold(10);
		task.getTask(4).setPercentThreshold(10);
		task.getTask(5).setPercentThreshold(40);
		task.getTask(6).setPercentThreshold(10);

		// The post-change notification is sent only after the start notification succeeded, so
		// Planning receives the two as a matched pair.
		boolean notifiedInitiation = false;
		boolean updatedEssbase = false;
		try {
			updateDatabaseProperties(task.getTask(0));
			loadDimensionsFromEssbase(task.getTask(1));
			notifyPlanningApplicationStartCubeChange(task.getTask(2));
			notifiedInitiation = true;
			// updateEssbase catches its own failures and returns false, which makes the post
			// notification send null instead of XML.
			updatedEssbase = updateEssbase();
		} catch (Exception e) {
			addErrorMessageToMessageManager(e);
		} finally {
			if (true == notifiedInitiation) {
				try {
					notifyPlanningApplicationPostCubeChange(task.getTask(6),
							updatedEssbase);
				} catch (Exception e) {
					addErrorMessageToMessageManager(e);
				}
			}
			if (MessageManager.retrieveMessages() == null) {
				super.setComplete(256);	
			} else {
				super.setComplete(1024);						
			}
		}
	}

	/**
	 * Runs the prepare, verify and save subtasks. The first failure stops the rest and records a
	 * message, and false is returned instead of rethrowing.
	 */
	private boolean updateEssbase() {
		boolean attemptSuccessful = true;
		try {
			prepareNewDimensionOrderAndSparsity(task.getTask(3));
			verifyOutline(task.getTask(4));
			saveOutline(task.getTask(5));
		} catch (Exception e) {
			attemptSuccessful = false;
			addErrorMessageToMessageManager(e);
		}
		return attemptSuccessful;
	}

	private void updateOnlyDBProperties() {
		try {
			// One subtask carries all of the progress.
			task.setSubTaskCount(1);
			task.getTask(0).setPercentThreshold(100);
			updateDatabaseProperties(task.getTask(0));
		} catch (Exception e) {
			// Uses the localized message even for CalcRuntimeException, unlike
			// addErrorMessageToMessageManager.
			MessageManager.addThreadMessage(e.getLocalizedMessage());
		} finally {
			if (MessageManager.retrieveMessages() == null) {
				super.setComplete(256);	
			} else {
				super.setComplete(1024);					
			}
		}
	}

	/**
	 * This method updates database properties
	 * @param task JobTask Job task
	 */
	private void updateDatabaseProperties(final JobTask task) {
		GenericLogger.entering();
		IEssMaxlSession maxlSession = null;
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2351));
			IEssCube cube = session.getCube();
			// A MaxL session is opened per call and closed in finally, and failures while closing
			// are ignored.
			maxlSession = session.olapSvr.openMaxlSession(
					DatabasePropertiesUpdateThread.MAXL_SESSION_ID);
			// The helper returns per-property failure texts instead of throwing, so every failed
			// property is reported in one message.
			Map<String, String> collatedExceptionMsgs = 
					EssbaseAdministrationHelper.updateDatabaseProperties
					(maxlSession, cube, propertiesMap);
			MessageManager.addThreadMessage(
					collateExceptionAsString(collatedExceptionMsgs));
			task.setPercentCompleted(100);
		} catch (Exception e) {			
			// The failure is recorded rather than rethrown, so callers go on to the outline steps.
			// It still drives the final completion code to 1024.
			MessageManager.addThreadMessage(e.getLocalizedMessage());
			task.setPercentCompleted(100);
		} finally {
			if (null != maxlSession) {
				try {
					maxlSession.close();
				} catch (EssException e) {
					// ignore
				}
			}
			GenericLogger.exiting();
		}
	}

	/**
	 * Collates all exception errors into single string
	 * @param collatedExceptionMsgs
	 *        Map of exception/error messages
	 * @return
	 *        String Exception errors as string
	 */
	private String collateExceptionAsString(
			final Map<String, String> collatedExceptionMsgs) {
		
		// The buffer comes from a shared cache and is returned in finally, after toString has
		// already copied its content.
		StringBuilder builder = StringBufferCache.getBuffer();
		try {
			String localizeMsg;
			// A null or empty map yields an empty string. Otherwise the text starts with a
			// newline, and each kept message ends with one.
			if (null != collatedExceptionMsgs && (!collatedExceptionMsgs.isEmpty())){									
				builder.append("\n");
				final Set<Map.Entry<String, String>> entries = 
						collatedExceptionMsgs.entrySet();
				for (final Map.Entry<String, String> anEntry : entries) {
					localizeMsg = anEntry.getValue();
					if (Util.isNotBlank(localizeMsg)) {
						// Everything up to and including the first colon is dropped. For example,
						// "ABC: bad value" becomes " bad value", keeping its leading space. Blank
						// values are skipped.
						if (localizeMsg.contains(":")) {
							localizeMsg = localizeMsg.substring(localizeMsg.indexOf(":") + 
									1, localizeMsg.length());
						}
						builder.append(localizeMsg).append("\n");
					}
				}
			}
			return builder.toString();
		} finally {
			StringBufferCache.releaseBuffer(builder);
		}
	}

	/**
	 * This method reads dimension information from Essbase and compares it
	 * with the updated dimension information to detect a change
	 * 
	 * @param task JobTask Job task
	 * @throws Exception Any exception
	 */
	private void loadDimensionsFromEssbase(final JobTask task) throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2356));
			// detect change in dimension density or dimension order
			readDimensions = readDimensionInfoFromEssbase();
			changeObserved = compareForChangeInDensityOrOrder();
			task.setPercentCompleted(100);
		} finally {
			GenericLogger.exiting();
		}
	}

	/*
	 * This method reads the dimensions and their storage information
	 */
	private List<IDimension> readDimensionInfoFromEssbase()
			throws EssException {
		List<IDimension> dimensions = null;
		IEssCube cube = session.getCube();
		IEssIterator itr = cube.getDimensions();
		IEssBaseObject[] allObjects = itr.getAll();
		// A cube with no dimensions aborts with an error that names the application.
		if (null != allObjects && allObjects.length != 0) {
			dimensions = new ArrayList<IDimension>(allObjects.length);
			int i = 0;
			for (final IEssBaseObject aBaseObject : allObjects) {
				IEssDimension dimension = (IEssDimension) aBaseObject;
				// Attribute-calculation dimensions are skipped without using an index. For
				// example, outline A, attr-calc, B gives A perfIndex 0 and B perfIndex 1.
				if (!((Object)dimension.getTag()).equals(
						IEssDimension.EEssDimensionTag.ATTRCALC)) {
					CMDimension cmDimension = new CMDimension(dimension									
									.getName());
					cmDimension.setPerfIndex(i++);
					// Dense maps to 1 and sparse to 2. Any other storage type leaves the density
					// at CMDimension's default.
					if (((Object)dimension.getStorageType()).equals(
							IEssDimension.EEssDimensionStorageType.DENSE)) {
						cmDimension.setDensity(1);
					} else if (((Object)dimension.getStorageType()).equals(
							IEssDimension.EEssDimensionStorageType.SPARSE)) {
						cmDimension.setDensity(2);
					}
					dimensions.add(cmDimension);
				}
			}
		} else {
			throw new CalcRuntimeException(
					2349,
					new Object[] { session.appName });
		}
		return dimensions;
	}

	/**
	 * This method applies the changed dimension order and density to the
	 * Essbase outline
	 * @param task JobTask Job task
	 * @throws Exception Any exception
	 */
	private void prepareNewDimensionOrderAndSparsity(final JobTask task)
			throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2345));
			// When nothing changed, the outline is never opened, so outLine stays null for verify
			// and save.
			if (changeObserved) {
				// process dimension order and density change by updating
				// essbase outline
				IEssCube cube = session.getCube();
				outLine = cube.openOutline(false, true, true, false);
				IDimension updatedDimension = null;
				IEssDimension essDimension = null;
				for (int i = 0; i < updatedDimensions.size(); i++) {
					updatedDimension = updatedDimensions.get(i);
					// locate this dimension in the list read from Essbase
					int indexInReadList = locateDimension(updatedDimension
							.getName(), readDimensions);
					// A requested dimension that Essbase does not have aborts the whole outline
					// update before anything is saved.
					if (-1 == indexInReadList) {
						throw new CalcRuntimeException(
								2154,
								new Object[] { updatedDimension.getName() });
					}
					// check for change
					if (!isASO && updatedDimension.getDensity() != readDimensions
							.get(indexInReadList).getDensity()) {
						// set new density
						essDimension = outLine
								.findDimension(updatedDimension.getName());
						// The name matched case-insensitively in readDimensions but might not be
						// found by the outline lookup. That case is also treated as a missing
						// dimension.
						if (null == essDimension) {
							throw new CalcRuntimeException(
									2154,
									new Object[] { updatedDimension.getName() });
						}
						// Density 1 becomes DENSE and any other value SPARSE. updatePropertyValues
						// is needed for the change to take effect on the outline.
						essDimension
								.setStorageType(updatedDimension.getDensity() == 1 ? IEssDimension.EEssDimensionStorageType.DENSE
										: IEssDimension.EEssDimensionStorageType.SPARSE);
						essDimension.updatePropertyValues();
					}
					// Each dimension is placed right after the one before it in the list, so the
					// final outline order equals the list order. For example, [C, A, B] puts C
					// first, then A after C, then B after A.
					if (i == 0) {
						outLine.moveMember(outLine
								.findMember(updatedDimension.getName()), null, null);
					} else {
						outLine.moveMember(outLine.findMember(updatedDimension
								.getName()), null, outLine
								.findMember(updatedDimensions.get(i - 1)
										.getName()));
					}
				}
			}
			task.setPercentCompleted(100);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * This method verifies Outline.
	 * @param task JobTask Job task
	 * @throws Exception Any exception
	 */
	private void verifyOutline(final JobTask task) throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2346));
			// Verification runs only on an outline this job opened and changed.
			if (changeObserved) {
				outLine.verify();
			}
			task.setPercentCompleted(100);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * This method saves Outline.
	 * 
	 * @param task JobTask Job task
	 * @throws Exception Any exception
	 */
	private void saveOutline(final JobTask task) throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2347));
			if (changeObserved) {
				// ASO outlines are saved discarding all data, while block-storage outlines keep
				// their data through the restructure.
				if (isASO) {
					outLine.save(IEssCube.EEssRestructureOption.DISCARD_ALL_DATA);
				} else {
					outLine.save(IEssCube.EEssRestructureOption.KEEP_ALL_DATA);
				}
			}
			task.setPercentCompleted(100);
		} finally {
			try {
				// Closed here on success or failure, so run's finally usually finds the outline
				// already closed.
				if (null != outLine && outLine.isOpen()) {
					outLine.close();
				}
			} catch (EssException e) {
				// ignore
			}
			GenericLogger.exiting();
		}

	}

	/**
	 * Notifies Planning that a dimension change is about to start.
	 * @param task JobTask Job task
	 * @throws Exception Any exception
	 */
	private void notifyPlanningApplicationStartCubeChange(final JobTask task)
			throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2348));
			// Planning is told a change is starting only when one was detected.
			if (changeObserved) {
				((PlanningProvider) calcSession.getPlanningProvider())
						.sendDimensionChangesStartToPlanning(applicationName,
								databaseName);
			}
			task.setPercentCompleted(100);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * Notifies Planning of the dimension changes made to Essbase.
	 * @param task JobTask Job task
	 * @param status boolean Status
	 * @throws Exception Any exception
	 */
	private void notifyPlanningApplicationPostCubeChange(final JobTask task,
			final boolean status) throws Exception {
		GenericLogger.entering();
		try {
			task.setPercentCompleted(0,
					CalcManagerStrings
							.getString(2354));
			String xml;
			// On success the XML is built from a fresh read of Essbase. On failure null is sent in
			// place of XML. Nothing is sent when no change was observed.
			if (changeObserved) {
				if (status) {
					xml = prepareDimensionsXMLForPlanning();
					((PlanningProvider) calcSession.getPlanningProvider())
							.sendDimensionChangesToPlanning(applicationName,
									databaseName, xml);
				} else {
					((PlanningProvider) calcSession.getPlanningProvider())
							.sendDimensionChangesToPlanning(applicationName,
									databaseName, null);
				}
			}
			task.setPercentCompleted(100);
		} finally {
			GenericLogger.exiting();
		}
	}

	/**
	 * @return
	 * 		String Dimension information as XML
	 * @throws Exception Any exception
	 */
	private String prepareDimensionsXMLForPlanning() throws Exception {
		// buf holds the document, and buf1 is scratch space handed to the escaper for names.
		StringBuilder buf = StringBufferCache.getBuffer();
		StringBuilder buf1 = StringBufferCache.getBuffer();
		try {
			// Re-reading after the save makes the XML describe the outline as Essbase now holds
			// it, not the requested list.
			List<IDimension> readLatestDimensions = readDimensionInfoFromEssbase();
			buf.append("<?xml version=\"1.0\" encoding=\"");
			buf.append("UTF-8");
			buf.append("\"?>");
			buf.append("<").append("dimensions")
					.append(" ").append(
							"application").append(
							"=").append("\"").append(
							SAXXmlFormatter.escapeXMLString(buf1,
									applicationName, true)).append("\"").append(
							" ").append(
							"database").append(
							"=").append("\"").append(
							SAXXmlFormatter.escapeXMLString(buf1, databaseName,
									true)).append("\"").append(
							">");
			// Each dimension becomes an empty element. For example, a block-storage entry looks
			// like <dimension name="Year" type="dense" order="0"/>, while ASO entries omit the
			// type attribute.
			for (final IDimension aDimension : readLatestDimensions) {
				if (isASO) {
					buf.append("<").append(
							"dimension").append(" ")
							.append("name").append(
									"=").append("\"").append(
									SAXXmlFormatter.escapeXMLString(buf1,
											aDimension.getName(), true))
							.append("\"").append(" ").append(
									"order").append(
									"=").append("\"").append(
									aDimension.getPerfIndex()).append("\"")
							.append("/").append(
									">");
				} else {
					buf.append("<").append(
							"dimension").append(" ")
							.append("name").append(
									"=").append("\"").append(
									SAXXmlFormatter.escapeXMLString(buf1,
											aDimension.getName(), true))
							.append("\"").append(" ").append(
									"type").append(
									"=").append("\"").append(
									aDimension.getDensity() == 1 ? 
											"dense"
											: "sparse")
									.append("\"").append(" ")
									.append("order")
									.append("=").append("\"")
									.append(aDimension.getPerfIndex()).append(			
									"\"").append("/").append(
											">");
				}
			}
			buf.append("<").append("/").append(
					"dimensions").append(">");
			return buf.toString();
		} finally {
			StringBufferCache.releaseBuffer(buf);
			StringBufferCache.releaseBuffer(buf1);
		}
	}

	/**
	 * Compares position by position, with names matched case-insensitively. Block storage also
	 * compares density, while ASO checks only names. The first difference ends the scan.
	 */
	private boolean compareForChangeInDensityOrOrder() {
		boolean returnVal = false;
		IDimension updatedDimension;
		IDimension readDimension;
		final int countUpdatedDimensions = updatedDimensions.size();
		final int countReadDimensions = readDimensions.size();
		// Differing counts are an error rather than a change, since the outline update only moves
		// existing dimensions.
		if (countUpdatedDimensions != countReadDimensions) {
			throw new CalcRuntimeException(
					2350);
		}
		for (int i = 0; i < countUpdatedDimensions; i++) {
			updatedDimension = updatedDimensions.get(i);
			readDimension = readDimensions.get(i);
			if (!isASO) {						
				if (!updatedDimension.getName().equalsIgnoreCase(
						readDimension.getName())
						|| updatedDimension.getDensity() != readDimension
								.getDensity()) {
					returnVal = true;
					break;
				}
			} else {
				if (!updatedDimension.getName().equalsIgnoreCase(
						readDimension.getName())) {
					returnVal = true;
					break;
				}										
			}
		}
		return returnVal;
	}

	/*
	 * Finds the index of a dimension by name, ignoring case; -1 if not found
	 */
	private int locateDimension(final String dimName,
			final List<IDimension> dimensions) {
		// Returns the first case-insensitive match, or -1 for no match or an empty list.
		int index = -1;
		for (int i = 0; i < dimensions.size(); i++) {
			if (dimensions.get(i).getName().equalsIgnoreCase(dimName)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void addErrorMessageToMessageManager(final Exception e) {
		// CalcRuntimeException contributes its getMessage text, and any other exception its
		// localized message.
		if (e instanceof CalcRuntimeException) {
			MessageManager.addThreadMessage(e.getMessage());
		} else {
			MessageManager.addThreadMessage(e.getLocalizedMessage());
		}
	}

	/**
	 * Retrieves Date format
	 * @param session
	 * 			CalcMgrSession Session
	 * @return
	 * 		String Date format as String
	 */
	private String getConfiguredDateFormat(final CalcMgrSession session) {
		// The value stored in the properties map under USE_DATE_FORMAT.
		return session.getDateFormatStr();
	}
}
