/*
 * Builds MaxL administration statements and runs each one on a short-lived JAPISession opened with
 * the credentials captured at construction. Kill and logout calls pick a statement from an
 * Entity/Source pair, quoting names through escape and normalizing session ids through
 * sessionIdToken. Logouts can append force, and unlockAllObjects issues a single alter database
 * statement. Every call connects, executes and disconnects in a finally block, so no connection
 * outlives a call. Server-wide, application and database kills then poll display session through
 * waitForCompletion until no session shows an active request or waitPeriod runs out, leaving the
 * last poll in maxlResult.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.IEssValueAny;
import com.brinera.calcmgr.beans.MaxLBean;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;

import java.util.concurrent.TimeUnit;

/**
 * Contains all Essbase related information to connect to server
 */

public class EssbaseSession
{
   private static final String DISPLAY_SESSIONS = "display session ";

   private static final String KILL_REQUEST = "alter system kill request ";

   private static final String KILL_REQUEST_ALL = "alter system kill request all";

   private static final String KILL_REQ_ON_APP_PREFIX = "alter system kill request on application '";

   private static final String KILL_REQ_DB = "alter system kill request on database '";

   private static final String TERMINATING_SUFFIX = "'";

   private static final String ON_APP_CONCAT = "' on application '";

   private static final String ON_DB_CONCAT = "' on database '";

   private static final String KILL_REQ_USER_PREFIX = "alter system kill request by user '";

   private static final String APP_DB_CONCAT = "'.'";

   private static final String LOGOUT_SESSION_1 = "alter system logout session ";

   private static final String LOGOUT_SESSION_ALL = "alter system logout session all";

   private static final String LOGOUT_SESSION_APP = "alter system logout session on application '";

   private static final String LOGOUT_SESSION_DB_PREFIX = "alter system logout session on database '";

   private static final String LOGOUT_SESSION_USER_PREFIX = "alter system logout session by user '";

   private static final String FORCE_SUFFIX = " force";

   /**
    * Chooses what a kill or logout targets: one session by id, every session within the scope, or
    * one user's sessions within the scope.
    */
   public enum Entity
   {
      SINGLE, ALL, USER
   };

   public enum Scope
   {
      SERVER, APP, DB
   };

   /**
    * Scope for an Entity: SINGLE pairs only with Entity.SINGLE, while SERVER, APP and DB narrow
    * ALL and USER statements.
    */
   public enum Source
   {
      SINGLE, SERVER, APP, DB
   };

   private String user;

   private String pwd;

   private boolean isToken;

   private String server;

   /**
    * Total milliseconds that waitForCompletion keeps polling, counted from its first poll; the
    * default is 600000.
    */
   private long waitPeriod = 10 * 60 * 1000; // Wait for 10 minutes for killed processes to terminate

   /**
    * Milliseconds slept between polls; with the defaults, about 120 polls run at most before
    * giving up.
    */
   private long sleepPeriod = 5 * 1000; // Wait for 5 seconds & check for completion of killing

   /**
    * Result of the most recent display session poll, replaced on each poll and null until a
    * server, application or database kill has waited; it is shared by all calls on this instance.
    */
   private CMMaxlResultSet maxlResult;

   public EssbaseSession(String user, String pwd, boolean isToken, String server)
   {
      this.user = user;
      this.pwd = pwd;
      this.isToken = isToken;
      this.server = server;
   }

   /**
    * Converts to milliseconds, so setWaitPeriod(TimeUnit.MINUTES, 2) stores 120000.
    */
   public void setWaitPeriod(TimeUnit unit, long duration)
   {
      waitPeriod = unit.toMillis(duration);
   }

   public void setSleepPeriod(TimeUnit unit, long duration)
   {
      sleepPeriod = unit.toMillis(duration);
   }

   public CMMaxlResultSet getMaxlResult()
   {
      return maxlResult;
   }

   public boolean killAllRequests() throws Exception
   {
      return killRequests(null, null, null, Entity.ALL, Source.SERVER, null);
   }

   public boolean killApplicationRequests(String application) throws Exception
   {
      return killRequests(application, null, null, Entity.ALL, Source.APP, null);
   }

   public boolean killCubeRequests(String application, String database) throws Exception
   {
      return killRequests(application, database, null, Entity.ALL, Source.DB, null);
   }

   /**
    * Returns true only when the kill statement executes and, for ALL kills, the follow-up wait
    * also succeeds; USER and SINGLE kills have no display statement and return as soon as execute
    * succeeds.
    */
   public boolean killRequests(String application, String database, String userName, Entity entity, Source source, String sessionId)
         throws Exception
   {
      GenericLogger.entering();
      String preparedMaxL = null;
      String waitMaxL = null;
      try
      {
         switch (entity)
         {
            // Only the SINGLE source is handled here; any other source builds no statement.
            case SINGLE:
               switch (source)
               {
                  case SINGLE:
                     preparedMaxL = KILL_REQUEST + sessionIdToken(sessionId);
                     break;
               }
               break;
            case ALL:
               switch (source)
               {
                  case SERVER:
                     preparedMaxL = KILL_REQUEST_ALL;
                     waitMaxL = DISPLAY_SESSIONS + " all";
                     break;
                  case APP:
                     preparedMaxL = KILL_REQ_ON_APP_PREFIX + escape(application) + TERMINATING_SUFFIX;
                     waitMaxL = DISPLAY_SESSIONS + "on application '" + escape(application) + TERMINATING_SUFFIX;
                     break;
                  case DB:
                     // Database targets are quoted as 'app'.'db', so application Sample and
                     // database Basic give alter system kill request on database 'Sample'.'Basic'.
                     preparedMaxL = KILL_REQ_DB + escape(application) + APP_DB_CONCAT + escape(database) + TERMINATING_SUFFIX;
                     waitMaxL = DISPLAY_SESSIONS + "on database '" + escape(application) + APP_DB_CONCAT + escape(database) + TERMINATING_SUFFIX;
                     break;
               }
               break;
            case USER:
               switch (source)
               {
                  case SERVER:
                     preparedMaxL = KILL_REQ_USER_PREFIX + escape(userName) + TERMINATING_SUFFIX;
                     break;
                  case APP:
                     preparedMaxL = KILL_REQ_USER_PREFIX + escape(userName) + ON_APP_CONCAT + escape(application) + TERMINATING_SUFFIX;
                     break;
                  case DB:
                     // The user clause comes first, then the scope, e.g. alter system kill request
                     // by user 'u1' on database 'Sample'.'Basic'.
                     preparedMaxL = KILL_REQ_USER_PREFIX + escape(userName) + ON_DB_CONCAT + escape(application) + APP_DB_CONCAT + escape(database) + TERMINATING_SUFFIX;
                     break;
               }
               break;
         }

         if (!Util.isEmpty(preparedMaxL))
         {
            String normalizedStatement = MaxLBean.removeNewLinesAndComments(preparedMaxL);
            JAPISession japiSession = new JAPISession(user, pwd, isToken, server, null, null);
            try
            {
               if (japiSession.getMaxlSession().execute(normalizedStatement))
               {
                  if (waitMaxL == null)
                  {
                     return true;
                  }
                  // The wait reuses this session's open MaxL session, so it has to run before the
                  // finally block disconnects.
                  return waitForCompletion(japiSession, waitMaxL);
               }
            }
            finally
            {
               // Runs even when execute throws, releasing the sign-on made for this one statement.
               japiSession.disconnect();
            }
         }
         return false;
      }
      finally
      {
         GenericLogger.exiting();
      }
   }

   public boolean logoutSession(String sessionId, boolean force) throws Exception
   {
      return logoutSession(null, null, null, Entity.SINGLE, Source.SINGLE, sessionId, force);
   }

   public boolean logoutAllSessions(boolean force) throws Exception
   {
      return logoutSession(null, null, null, Entity.ALL, Source.SERVER, null, force);
   }

   public boolean logoutAllApplicationSessions(String application, boolean force) throws Exception
   {
      return logoutSession(application, null, null, Entity.ALL, Source.APP, null, force);
   }

   public boolean logoutAllDatabaseSessions(String application, String database, boolean force) throws Exception
   {
      return logoutSession(application, database, null, Entity.ALL, Source.DB, null, force);
   }

   public boolean logoutAllUserSessions(String user, boolean force) throws Exception
   {
      return logoutSession(null, null, user, Entity.USER, Source.SERVER, null, force);
   }

   public boolean logoutAllApplicationUserSessions(String user, String application, boolean force) throws Exception
   {
      return logoutSession(application, null, user, Entity.USER, Source.APP, null, force);
   }

   public boolean logoutAllDatabaseUserSessions(String user, String application, String database, boolean force) throws Exception
   {
      return logoutSession(application, database, user, Entity.USER, Source.DB, null, force);
   }

   /**
    * Builds the same targets as killRequests but with logout statements, and it never waits; the
    * result is only whether execute succeeded.
    */
   public boolean logoutSession(String application, String database, String userName, Entity entity, Source source, String sessionId, boolean force)
         throws Exception
   {
      GenericLogger.entering();
      String preparedMaxL = null;
      try
      {
         switch (entity)
         {
            case SINGLE:
               switch (source)
               {
                  case SINGLE:
                     preparedMaxL = LOGOUT_SESSION_1 + sessionIdToken(sessionId);
                     break;
               }
               break;
            case ALL:
               switch (source)
               {
                  case SERVER:
                     preparedMaxL = LOGOUT_SESSION_ALL;
                     break;
                  case APP:
                     preparedMaxL = LOGOUT_SESSION_APP + escape(application) + TERMINATING_SUFFIX;
                     break;
                  case DB:
                     preparedMaxL = LOGOUT_SESSION_DB_PREFIX + escape(application) + APP_DB_CONCAT + escape(database) + TERMINATING_SUFFIX;
                     break;
               }
               break;
            case USER:
               switch (source)
               {
                  case SERVER:
                     preparedMaxL = LOGOUT_SESSION_USER_PREFIX + escape(userName) + TERMINATING_SUFFIX;
                     break;
                  case APP:
                     preparedMaxL = LOGOUT_SESSION_USER_PREFIX + escape(userName) + ON_APP_CONCAT + escape(application) + TERMINATING_SUFFIX;
                     break;
                  case DB:
                     preparedMaxL = LOGOUT_SESSION_USER_PREFIX + escape(userName) + ON_DB_CONCAT + escape(application) + APP_DB_CONCAT + escape(database) + TERMINATING_SUFFIX;
                     break;
               }
               break;
         }
         // The suffix goes only onto a built statement, so ALL with APP for Sample and force set
         // gives alter system logout session on application 'Sample' force.
         if (force && preparedMaxL != null)
         {
            preparedMaxL = preparedMaxL + FORCE_SUFFIX;
         }
         if (!Util.isEmpty(preparedMaxL))
         {
            String normalizedStatement = MaxLBean.removeNewLinesAndComments(preparedMaxL);
            JAPISession japiSession = new JAPISession(user, pwd, isToken, server, null, null);
            try
            {
               return japiSession.getMaxlSession().execute(normalizedStatement);
            }
            finally
            {
               japiSession.disconnect();
            }
         }
         return false;
      }
      finally
      {
         GenericLogger.exiting();
      }
   }

   public boolean unlockAllObjects(String application, String database) throws Exception
   {
      GenericLogger.entering();
      String maxLStatement = null;
      try
      {
         // For Sample and Basic this sends alter database 'Sample'.'Basic' unlock all objects,
         // without the normalization used on the kill and logout paths.
         maxLStatement = "alter database '" + escape(application) + "'.'" + escape(database) + "'" + " unlock all objects";
         JAPISession japiSession = new JAPISession(user, pwd, isToken, server, null, null);
         try
         {
            return japiSession.getMaxlSession().execute(maxLStatement);
         }
         finally
         {
            japiSession.disconnect();
         }
      }
      finally
      {
         GenericLogger.exiting();
      }
   }

   /**
    * Backslashes are doubled before each quote gets a single backslash, so the added backslashes
    * are not doubled again; app'1 becomes app\'1. Null passes through as null.
    */
   private static String escape(String value)
   {
      if (value == null)
      {
         return null;
      }
      return value.replace("\\", "\\\\").replace("'", "\\'");
   }

   /**
    * Parsing as a long means a non-numeric id throws NumberFormatException before any connection
    * opens, and reformatting drops padding and leading zeros, so " 0042 " becomes "42".
    */
   private static String sessionIdToken(String sessionId)
   {
      return sessionId == null ? null : String.valueOf(Long.parseLong(sessionId.trim()));
   }

   /**
    * Returns true when a poll shows no active request or yields no data, and false when a poll
    * fails to execute or requests are still active once waitPeriod has passed.
    */
   private boolean waitForCompletion(JAPISession japiSession, String waitMaxL) throws Exception
   {
      // Wait for killed processes to terminate
      long curTime = System.currentTimeMillis();
      waitLoop: while (japiSession.getMaxlSession().execute(waitMaxL))
      {
         maxlResult = new CMMaxlResultSet(waitMaxL);
         // getMaxlSession returns the session already cached by the execute above, so passing the
         // server name here does not open a new one.
         maxlResult.setResultSet(japiSession.getMaxlSession(server).getResultSet());
         // The column index is treated as one-based, hence the minus one when reading each row.
         int colIndex = maxlResult.getColumnIndex("Request");
         Object[][] data = maxlResult.getData();
         if (data == null)
         {
            return true;
         }
         for (int i = 0; i < data.length; i++)
         {
            String value = Util.toString(((IEssValueAny) data[i][colIndex - 1]).getObject());
            // Any row whose Request value is non-empty and not "none" in any letter case means a
            // killed request is still running.
            if (value != null && !value.isEmpty() && !value.equalsIgnoreCase("none"))
            {
               Thread.sleep(sleepPeriod);
               // Elapsed time is checked after sleeping and counts from the first poll; while it
               // is under waitPeriod the outer loop re-executes the display statement from
               // scratch.
               if ((System.currentTimeMillis() - curTime) < waitPeriod)
               {
                  continue waitLoop;
               }
               return false;
            }
         }
         return true;
      }
      return false;
   }

}
