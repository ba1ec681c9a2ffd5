/*
 * Loads theme images from the classpath and caches each decoded image in a concurrent map keyed by
 * its resource path. An empty theme becomes the common theme, and a failed load in the common
 * theme retries the same name in the BpmTadpole theme.
 */
package com.brinera.calcmgr.images;

import com.brinera.calcmgr.common.FileUtils;
import com.brinera.calcmgr.common.GenericLogger;
import com.brinera.calcmgr.common.Util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ImageManager
{
	static final String IMAGE_SIZE     = "/75X89/";
	static final String COMMON_THEME   = "common";
	static final String THEME_TADPOLE  = "BpmTadpole";
	static final String THEMES_FOLDER  = "themes/";
	static ConcurrentHashMap<String, BufferedImage> 
				imageMap               = new ConcurrentHashMap<String, BufferedImage>();

	public static BufferedImage getImage(String theme, String name) 
	{
		BufferedImage image = null;
		if (Util.isEmpty(theme))
			theme = COMMON_THEME;
		// For theme "common" and name "x.png" this gives "common/75X89/x.png", which getResource
		// resolves under themes/ next to this class's package because the path has no leading
		// slash.
		String imgName = theme + IMAGE_SIZE + name;
		// check hashmap first
		if ( (image = imageMap.get(imgName)) != null)
			return image;
		// get Image from IO
		try {
			image = getImage(imgName);
		} catch (Throwable e) {
			// Any other theme logs the failure and returns null. The BpmTadpole retry is not the
			// common theme, so it cannot loop.
			if (COMMON_THEME.equals(theme))  // still cant find image
				return getImage(THEME_TADPOLE, name);
			GenericLogger.logStackTrace(e);
		}
		return image;
	}

	private static BufferedImage getImage(String name)
			throws IOException 
	{
        // A missing resource gives a null URL, so openStream throws and the public caller's catch
        // handles it.
        URL url = ImageManager.class.getResource(THEMES_FOLDER + name);
        InputStream inp = url.openStream();
        BufferedImage image = ImageIO.read(inp);
        FileUtils.close(inp);
        imageMap.put(name, image);
        return image;
    }

}
