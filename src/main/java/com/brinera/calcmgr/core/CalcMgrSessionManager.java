/*
 * Keeps one process-wide registry of sessions in a static concurrent map keyed by arbitrary
 * objects. Every creation path goes through createNewSession, which rejects a key already present.
 * Lookup and removal go straight to the map. Loading the class builds the singleton, whose
 * constructor registers it for shutdown and as a management bean. The bean methods read the same
 * map to report a session count, per-session states or a text dump.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.common.CalcManagerTraceMessages;
import com.brinera.calcmgr.common.StreamWriter;
import com.brinera.calcmgr.common.mbeans.MBeansManager;
import com.brinera.calcmgr.common.mbeans.SessionManagerMXBean;
import com.brinera.calcmgr.common.mbeans.SessionState;
import com.brinera.calcmgr.interfaces.IShutdown;
import com.brinera.calcmgr.security.CSSAuthenticate;
import com.brinera.css.CSSException;
import com.brinera.css.common.CSSUserIF;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public final class CalcMgrSessionManager implements IShutdown,
		SessionManagerMXBean {

	/**
	 * Created eagerly, so the shutdown and bean registrations happen once, when the class is first
	 * loaded.
	 */
	static CalcMgrSessionManager manager = new CalcMgrSessionManager();

	static CalcMgrSession internalSession = null;

	static String SESSION_KEY = CalcMgrSession.class.getName();

	static ConcurrentHashMap<Object, CalcMgrSession> sessionMap = new ConcurrentHashMap<>();
	
	 public static final String MBEAN_NAME = "CalcSessions";

	private CalcMgrSessionManager() {
		ShutdownManager.add(this);
		MBeansManager.getInstance().registerMBean(MBEAN_NAME, this);
	}

	public static CalcMgrSessionManager getInstance() {
		return manager;
	}

	public static CalcMgrSession createSession(Object key, CSSUserIF userIF) {
		return createNewSession(key, userIF, null);
	}

	public static CalcMgrSession createSession(Object key, CSSUserIF userIF,
			String browserLocale) {
		return createNewSession(key, userIF, browserLocale);
	}

	public static CalcMgrSession createSession() {
		// The key is the current time in milliseconds, so two calls in the same millisecond
		// produce the same key and the second throws IllegalArgumentException.
		return createNewSession(String.valueOf(System.currentTimeMillis()),
				null, null);
	}

	public static CalcMgrSession getSession(String key) {
		CalcMgrSession session = lookupSession(key);
		// Returns the stored session if the key exists; otherwise it creates an unauthenticated
		// session under that key.
		return session != null ? session : createNewSession(key, null, null);
	}

	public static CalcMgrSession createSession(final String username, final String password) throws CSSException {
		// If authentication throws CSSException, the method exits before any session is added to
		// the map.
		CSSUserIF userIF = CSSAuthenticate.getCSSAuthenticate().authenticateUserToken(username, password);
		CalcMgrSession session = createNewSession(String.valueOf(System.currentTimeMillis()), userIF, null);
		// Services start only after the session is registered, so the session can already be found
		// by its key while they start.
		session.startServices();
		return session;
	}

    public static CalcMgrSession createSession(final String username, final String password, final String applicationID) throws CSSException {
        CSSUserIF userIF = CSSAuthenticate.getCSSAuthenticate().authenticateUserToken(username, password, applicationID);
        CalcMgrSession session = createNewSession(String.valueOf(System.currentTimeMillis()), userIF, null);
        session.startServices();
        return session;
    }

	/**
	 * Creates a session and sets both the token and user name. Note that the
	 * token is not authenticated. Call this method if the token was
	 * authenticated by an upstream component or if an open CSS access is
	 * desired.
	 * 
	 * @param userName
	 * @param token
	 * @return
	 */
	public static CalcMgrSession createSessionFromToken(String userName,
			String token) {
		// Passing a null user selects the key-only session constructor; the token and user ID are
		// then set directly on the session.
		CalcMgrSession session = createNewSession(
				String.valueOf(System.currentTimeMillis()), null, null);
		session.setUserToken(token);
		session.setUserID(userName);
		return session;
	}

	/**
	 * Being synchronized makes the containsKey check and the put atomic against other creators. A
	 * duplicate key throws IllegalArgumentException with no message, and a null key makes the
	 * concurrent map throw NullPointerException.
	 */
	private static synchronized CalcMgrSession createNewSession(Object key,
			CSSUserIF userIF, String browserLocale) {
		if (sessionMap.containsKey(key))
			throw new IllegalArgumentException();
		CalcMgrSession session = null;
		if (userIF == null) {
			session = new CalcMgrSession(key);
		} else {
			// The browser locale is used only when a user is given; the key-only constructor above
			// ignores it.
			session = new CalcMgrSession(key, userIF, browserLocale);
		}
		sessionMap.put(key, session);
		return session;
	}

	public static CalcMgrSession lookupSession(Object key) {
		return sessionMap.get(key);
	}

	static void removeSession(Object key) {
		sessionMap.remove(key);
	}

	public void getCurrentState(Object stream) {
		try {
			Iterator<Object> it = sessionMap.keySet().iterator();
			// The header shows the count read before iteration, which may differ from the number
			// of entries listed if sessions change meanwhile.
			StreamWriter.writeln(stream, "Session Manager:" + sessionMap.size());
			while (it.hasNext()) {
				sessionMap.get(it.next()).getCurrentState(stream);
			}
		} catch (Throwable t) {
		}
	}

	@Override
	public int getSessionCount() {
		return sessionMap.size(); 
	}

	@Override
	public SessionState[] getSessions() { 
		try {
			// The array is a snapshot taken from the map's current values; if building any entry
			// fails, the catch returns an empty array instead of a partial one.
			CalcMgrSession[] sessions = sessionMap.values().toArray(new CalcMgrSession[sessionMap.size()]);
			SessionState[] states = new SessionState[sessions.length];
			for (int i = 0; i < sessions.length; i++) {
				CalcMgrSession session = sessions[i];
				SessionState state = new SessionState();
				states[i] = state;
				state.setID(session.getKey().toString());
				state.setDateFormatStr(session.getDateFormatStr());
				state.setAplicationID(session.getFusionApplicationID());
				state.setGlobalRole(session.getGlobalRoleAsText());  
			    state.setProductContext(session.getProductSessionContext().getName());
			    state.setAppRoles(session.getCachedApplicationRolesText()); 
			    state.setObjectCount(String.valueOf(session.getObjectCount())); 
			} 
			return states;
		} catch(Throwable t) {
			return new SessionState[0];
		}
	}

	@Override
	public String getState() { 
		StringBuilder b = new StringBuilder();
		// A StringBuilder serves as the target stream, so the bean gets as text the same dump that
		// getCurrentState writes.
		getCurrentState(b);
		return b.toString();
	}

	
	@Override
	public void shutDown() {
		CalcManagerTraceMessages.trace(7);
		CalcMgrSession.shutDown();
	}

}
