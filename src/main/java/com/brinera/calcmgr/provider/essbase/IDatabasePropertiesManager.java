/*
 * Declares reading a database's properties and applying a map of property updates that returns a
 * map.
 */
package com.brinera.calcmgr.provider.essbase;

import java.util.Map;

public interface IDatabasePropertiesManager
{

   DatabaseProperties getDatabaseProperties();

   Map<String, String> updateDatabaseProperties(Map<String, String> dbPropertiesMap);

}
