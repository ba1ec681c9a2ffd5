/*
 * Wraps one Essbase JAPI sign-on and lazily builds its object tree: getOlapServer looks up and
 * connects the server, and getEssApplication, getCube and getMaxlSession fetch and cache the
 * application, cube and MaxL session on top of it. One constructor signs on from credentials, and
 * the other adopts a provider's existing objects. getCube and getCubeView take a write lock that
 * releaseCube and releaseCubeView give back, and disconnect takes the same lock before tearing
 * down. On session expiry an application lookup reconnects and retries, and expired() removes this
 * session from the provider's cache and disconnects.
 */
package com.brinera.calcmgr.provider.essbase;

import com.essbase.api.base.EssException;
import com.essbase.api.dataquery.IEssCubeView;
import com.essbase.api.datasource.IEssCube;
import com.essbase.api.datasource.IEssMaxlSession;
import com.essbase.api.datasource.IEssOlapApplication;
import com.essbase.api.datasource.IEssOlapServer;
import com.essbase.api.domain.IEssDomain;
import com.essbase.api.session.IEssCustomMessageHandler;
import com.essbase.api.session.IEssbase;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.excp.ApplicationNotFoundException;
import com.brinera.calcmgr.excp.CalcRuntimeException;
import com.brinera.calcmgr.thread.TimedObject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This is a wrapper class around a Essbase JAPI Session. This contains the JAPI Session Tree (Essbase, Domain, OlapServer,
 * OlapApplication, Cube, Maxl), These trees will have lifecycle and will be bounded to the application and cube passed here
 */

public class JAPISession extends TimedObject<Object>
{

   /**
    * Unique ID used to cache JAPI Sessions. Essbase/Calc Manager objects will be cached per application/cube
    */
   public static class JAPISessionKey
   {

      private String application;

      private String database;

      public JAPISessionKey(String application, String database)
      {
         this.database = database;
         this.application = application;
      }

      /**
       * Combines both names' hash codes with the 31 multiplier; both names must be non-null, which
       * getKey ensures for the database.
       */
      @Override
      public int hashCode()
      {
         int result = application.hashCode();
         result = 31 * result + database.hashCode();
         return result;
      }

      /**
       * Two keys match when both the application and database names agree ignoring case.
       */
      @Override
      public boolean equals(Object o)
      {
         if (this == o)
         {
            return true;
         }
         if (!(o instanceof JAPISessionKey))
         {
            return false;
         }
         JAPISessionKey key = (JAPISessionKey) o;
         return application.equalsIgnoreCase(key.application) && database.equalsIgnoreCase(key.database);
      }
   }

   public IEssbase essbase;

   public IEssDomain domain;

   public IEssOlapServer olapSvr;

   public String serverName;

   public String appName;

   public String cubeName;

   public EssbaseProvider provider;

   public IEssCube cube;

   public IEssOlapApplication application;

   /**
    * Guards the cube and cube view: the write lock taken in getCube or getCubeView stays held
    * until the matching release call, and because it is reentrant the same thread can take it
    * again.
    */
   private ReadWriteLock lock = new ReentrantReadWriteLock();

   private IEssCustomMessageHandler messageHandler;

   /**
    * Null until getMaxlSession opens a session, and reset by closeMaxLSession, reconnect and
    * disconnect.
    */
   private IEssMaxlSession maxlSession = null;

   /**
    * Signs on afresh and stores the server name lower-cased, so equals and hashCode see one
    * spelling; no server object exists until getOlapServer looks one up.
    */
   public JAPISession(String user, String pwd, boolean isToken, String server, String appName, String cubeName) throws EssException
   {
      super(null, 20, TimeUnit.MINUTES);
      essbase = IEssbase.Home.create("11.1.2");
      domain = essbase.signOn(user, pwd, isToken, null, "Embedded");
      serverName = server.toLowerCase();
      this.appName = appName;
      this.cubeName = cubeName;
   }

   /**
    * Adopts objects created elsewhere and takes the server name from the given server object.
    */
   public JAPISession(EssbaseProvider provider, IEssbase essbase, IEssDomain domain, IEssOlapServer olapSvr, String appName, String cubeName)
         throws EssException
   {
      super(null, 20, TimeUnit.MINUTES);
      this.provider = provider;
      this.essbase = essbase;
      this.domain = domain;
      this.olapSvr = olapSvr;
      this.serverName = olapSvr.getName().toLowerCase();
      this.appName = appName;
      this.cubeName = cubeName;
   }

   /**
    * Builds from the lower-cased server name and the upper-cased application and cube names; a
    * null cube name skips its term, and an exception from a null name is swallowed, leaving the
    * partial result, so a null application name hashes as the server name alone.
    */
   @Override
   public int hashCode()
   {
      int result = 0;
      // ignore NPE if any of the String is null.
      try
      {
         result = serverName.hashCode();
         result = 31 * result + appName.toUpperCase().hashCode();
         if (cubeName != null)
         {
            result = 31 * result + cubeName.toUpperCase().hashCode();
         }
      }
      catch (Throwable t)
      {
      }
      return result;
   }

   @Override
   public boolean equals(Object o)
   {
      if (o == this)
         return true;
      if (!(o instanceof JAPISession))
         return false;
      JAPISession jSess = ((JAPISession) o);
      try
      {
         return (Util.compare(this.serverName, jSess.serverName, true) && Util.compare(this.appName, jSess.appName, true) && Util.compare(
               this.cubeName, jSess.cubeName, true));
      }
      catch (Throwable t)
      {

      }
      return false;
   }

   /**
    * Looks the server up by name only once, then reconnects it whenever it reports not connected,
    * so later calls reuse the same object.
    */
   public IEssOlapServer getOlapServer() throws EssException
   {
      if (olapSvr == null)
      {
         olapSvr = domain.getOlapServer(serverName);
      }
      if (!olapSvr.isConnected())
      {
         olapSvr.connect();
      }
      return olapSvr;
   }

   /**
    * Retries the lookup once, and only when the error is a session expiry; a failure of that
    * retry, and any other error, reaches the caller.
    */
   public IEssOlapApplication getEssApplication() throws EssException
   {
      try
      {
         if (application != null)
         {
            return application;
         }
         application = getOlapServer().getApplication(appName);
         return application;
      }
      catch (EssException e)
      {
         // isSessionExpired compares the native error code against one fixed value.
         if (isSessionExpired(e))
         {
            reconnect();
            application = getOlapServer().getApplication(appName);
            return application;
         }
         else
         {
            throw e;
         }
      }
   }

   /**
    * Returns with the write lock held, including when the cube was already cached, so each
    * successful call must be paired with releaseCube; a null application raises
    * ApplicationNotFoundException, and a missing cube name or cube raises CalcRuntimeException.
    */
   public IEssCube getCube() throws EssException
   {
      EssbaseProvider.logger.entering();
      try
      {
         lock.writeLock().lock();
         if (cube != null)
         {
            return cube;
         }
         IEssOlapApplication app = getEssApplication();
         if (app == null)
         {
            throw new ApplicationNotFoundException(appName);
         }

         if (cubeName == null || (cube = app.getCube(cubeName)) == null)
         {
            throw new CalcRuntimeException(2259);
         }

         return cube;
      }
      finally
      {
         EssbaseProvider.logger.exiting();
      }
   }

   public IEssCubeView getCubeView() throws EssException
   {
      EssbaseProvider.logger.entering();
      try
      {
         // A null cube name returns before the lock is taken, so releaseCubeView must not follow
         // that case.
         if (cubeName == null)
         {
            return null;
         }
         lock.writeLock().lock();
         return domain.openCubeView("Count of members", getOlapServer().getName(), appName, cubeName);
      }
      finally
      {
         EssbaseProvider.logger.exiting();
      }
   }

   /**
    * Unlocks in the finally block even if close fails, and close errors are ignored; since it
    * always unlocks, it must only follow a getCubeView that took the lock.
    */
   public void releaseCubeView(IEssCubeView cubeView)
   {
      EssbaseProvider.logger.entering();
      try
      {
         if (cubeView != null)
         {
            cubeView.close();
         }
      }
      catch (EssException e)
      {
      }
      finally
      {
         lock.writeLock().unlock();
         EssbaseProvider.logger.exiting();
      }
   }

   public void releaseCube(IEssCube cube)
   {
      lock.writeLock().unlock();
   }

   public IEssMaxlSession getMaxlSession() throws Exception
   {
      return getMaxlSession(null);
   }

   /**
    * sessID is used only when no session is cached, and without one the current time in
    * milliseconds becomes the id; later calls return the cached session whatever id they pass.
    */
   public IEssMaxlSession getMaxlSession(String sessID) throws Exception
   {
      if (maxlSession != null)
      {
         return maxlSession;
      }
      if (sessID == null)
      {
         sessID = String.valueOf(System.currentTimeMillis());
      }
      return maxlSession = getOlapServer().openMaxlSession(sessID);
   }

   /**
    * The field is cleared only after a successful close; close failures are ignored.
    */
   public void closeMaxLSession()
   {
      try
      {
         if (maxlSession != null)
         {
            maxlSession.close();
            maxlSession = null;
         }
      }
      catch (Throwable t)
      {
      }

   }

   /**
    * If any API call results in a session expiry event, this method is used to reestablish the connection.
    * 
    * @throws EssException
    */
   private void reconnect() throws EssException
   {
      EssbaseProvider.logger.entering();
      try
      {
         olapSvr = domain.getOlapServer(provider.server);
         olapSvr.connect();
         // Clearing the cached application, cube and MaxL session makes the next getter calls
         // fetch them again over the new server connection.
         application = null;
         cube = null;
         maxlSession = null;
      }
      finally
      {
         EssbaseProvider.logger.exiting();
      }
   }

   private boolean isSessionExpired(EssException e)
   {
      return e.getNativeCode() == 1051021;
   }

   /**
    * Removes this session from the provider's cache under the same key getKey builds for its
    * application and cube, then disconnects.
    */
   @Override
   public void expired()
   {
      if (provider != null && provider.japiSessions != null)
      {
         provider.japiSessions.remove(getKey(appName, cubeName));
      }
      disconnect();
   }

   /**
    * A null cube becomes an empty database name, so application-level sessions get their own key
    * and JAPISessionKey never hashes a null database.
    */
   public static JAPISessionKey getKey(String application, String cube)
   {
      if (cube != null)
      {
         return new JAPISessionKey(application, cube);
      }
      return new JAPISessionKey(application, "");
   }

   /**
    * Sets the message handler to output messages from Essbase.
    * 
    * @param msgHandler The new message handler to be used for JAPI messages from Essbase API.
    * @return The previously used message handler.
    * @throws EssException In case of communication issues.
    */
   public IEssCustomMessageHandler setMessageHandler(IEssCustomMessageHandler msgHandler) throws EssException
   {
      IEssCustomMessageHandler oldHandler = this.messageHandler;
      // The server is fetched first, so a connection failure throws before the stored handler
      // changes.
      IEssOlapServer olapServer = getOlapServer();
      this.messageHandler = msgHandler;
      olapServer.setMessageHandler(msgHandler);
      return oldHandler;
   }

   public void disconnect()
   {
      // Taking the write lock first makes disconnect wait until other threads release any cube or
      // cube view they hold.
      lock.writeLock().lock();
      closeMaxLSession();
      try
      {
         if (olapSvr != null)
         {
            olapSvr.disconnect();
            olapSvr = null;
         }
      }
      catch (Throwable t)
      {
      }
      // Sign-off failures are ignored so that the lock is still released and the fields cleared.
      try
      {
         essbase.signOff();
      }
      catch (Throwable t)
      {
      }
      lock.writeLock().unlock();
      essbase = null;
      domain = null;
      olapSvr = null;
      provider = null;
      appName = null;
      cubeName = null;
      // With the lock and every reference cleared, the instance cannot be used again after
      // disconnect.
      lock = null;
      application = null;
      cube = null;
   }
}
