/*
 * Keeps a grid of rule tiles keyed by strings of the form "x<col>y<row>". The grid is built either
 * from a column-major array by populateMap or cell by cell through put. Each put replaces the tile
 * at a cell in the children map, writes the cell key into a CoreBean payload as its Tile_Key
 * property, stamps the tile with its coordinates and appends it to the tiles list. Lookups scan
 * the children map to find a tile or key by payload identity, by resolved bean or by name, and
 * toString renders the grid row by row. After dispose the map holds no children and cannot be used
 * again.
 */
package com.brinera.calcmgr.beans;

import com.brinera.calcmgr.common.ArrayListCache;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// specialized map object for managing the data rule tile grid
public class RuleMap implements Serializable, Cloneable
{
    static final long serialVersionUID = -8350844830898153758L;

    /**
     * Maps each cell key to its tile, so there is at most one tile per cell; putting null leaves
     * the cell empty.
     */
    HashMap<String, RuleMapTile>  children = new HashMap<String, RuleMapTile> ();
    private int width;
    private int height;
    private String  beanKey;
    public final static int CHILDREN_BRANCH = 0;
    public final static int THEN_BRANCH = 1;
    public final static int ELSE_BRANCH = 2;
    /**
     * Transient, so it is null after deserialization until setImage is called again.
     */
    private transient BufferedImage image100  = null;
    private int type;
    private String key; 
    /**
     * Grows by one on each non-null put and put never removes from it, so a cell written twice has
     * both tiles here while children holds only the last one.
     */
    private List<RuleMapTile> tiles = new ArrayList<RuleMapTile>(); 
    
    public List<RuleMapTile> getTiles() {
		return tiles;
	}

	public void setTiles(List<RuleMapTile> tiles) {
		this.tiles = tiles;
	}

	public RuleMap(int type, String key)
    {
        this.type = type;
        this.key = key;
    }

    public int getType()
    {
        return type;
    }

    public String getKey()
    {
        return key;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;    
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public void setBeanKey(String beanKey)
    {
        this.beanKey = beanKey;
    }

    /**
     * The old tile is removed first, so passing a null mapTile simply clears the cell.
     */
    public void put(int x, int y, RuleMapTile mapTile)
    {
        String key = RuleMap.getKey(x, y);
        children.remove(key);
        if (mapTile == null)
        {
            return;
        }
        Object obj = mapTile.getObject();
        // Stores the cell key on the bean, for example "x2y3" for x=2 and y=3, so the payload
        // carries the key of the cell it sits in.
        if (obj != null && obj instanceof CoreBean)
        {
            ((CoreBean) obj).setProperty("Tile_Key", key);
        }
        
        
        children.put(key, mapTile);
        mapTile.setPosX(x);
        mapTile.setPosY(y);
        
        tiles.add(mapTile);
    }

    public Iterator<String> getChildrenKeys()
    {
        return children.keySet().iterator();
    }

    public RuleMapTile get(Object key)
    {
        return children.get(key);
    }

    public RuleMapTile get(int x, int y)
    {
        return children.get(RuleMap.getKey(x, y));
    }

    /**
     * Builds the key by concatenation; x=2 and y=-1 give "x2y-1", which RuleMapTile.getXYPositions
     * parses back into the same point.
     */
    static public String getKey(int x, int y)
    {
        return "x" + x + "y" + y;
    }

    static public String getKey(Point pt)
    {
        return "x" + pt.x + "y" + pt.y;
    }

    /**
     * Collects every non-null payload into a pooled list. toArray copies the list before the
     * finally block hands it back to the cache, so the returned array is not touched by later
     * reuse. Order follows HashMap iteration, not grid order.
     */
    public Object[] getObjects()
    {
        Iterator<String> it = getChildrenKeys();
        ArrayList<Object> list = ArrayListCache.getArrayList();
        try
        {
            Object key;
            RuleMapTile tile;
            while (it.hasNext())
            {
                key = it.next();
                tile = get(key);
                if (tile != null && tile.getObject() != null)
                {
                    list.add(tile.getObject());
                }
            }
            return list.toArray();
        }
        finally
        {
            ArrayListCache.releaseList(list);
        }
    }

    /**
     * Matches by identity (==), not equals. If one object sits in several cells, the key returned
     * depends on HashMap order. Passing null matches a tile with no payload, and null is returned
     * when nothing matches.
     */
    public String getTileForObject(Object object)
    {
        Iterator<String> it = getChildrenKeys();
        Object key;
        RuleMapTile tile;
        while (it.hasNext())
        {
            key = it.next();
            tile = get(key);
            if (tile != null && tile.getObject() == object)
            {
                return key.toString();
            }
        }
        return null;
    }

    /**
     * Uses the same identity scan as getTileForObject but returns the tile instead of its key.
     */
    public RuleMapTile getTileObject(Object object)
    {
        Iterator<String> it = getChildrenKeys();
        Object key;
        RuleMapTile tile;
        while (it.hasNext())
        {
            key = it.next();
            tile = get(key);
            if (tile != null && tile.getObject() == object)
            {
                return tile;
            }
        }
        return null;
    }

    /**
     * Returns the key of the first tile whose payload isEqual to bean. An IReference payload is
     * first resolved through the context to its CoreBean. A null bean or no match gives null.
     */
    public String lookTileForObject(IUserContext context, CoreBean bean)
    {
        if (bean == null)
        {
            return null;
        }
        Iterator<String> it = getChildrenKeys();
        Object key;
        RuleMapTile tile;
        Object o;
        while (it.hasNext())
        {
            key = it.next();
            tile = get(key);
            if (tile != null)
            {
                o = tile.getObject();
                if (o instanceof IReference)
                {
                    CoreBean cb = ((IReference) o).getCoreBean(context);
                    if (cb.isEqual(bean))
                    {
                        return key.toString();
                    }
                }
                if (o instanceof CoreBean)
                {
                    CoreBean cb = (CoreBean) tile.getObject();
                    if (cb.isEqual(bean))
                    {
                        return key.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when any payload has the given object type and a name equal to name ignoring case. An
     * exception from a payload, such as a null name, is swallowed and that tile counts as no
     * match.
     */
    public boolean objectWithNameExists(String name, int type)
    {
        Iterator<String> it = getChildrenKeys();
        Object key;
        RuleMapTile tile;
        Object o;
        while (it.hasNext())
        {
            key = it.next();
            tile = get(key);
            if (tile != null)
            {
                o = tile.getObject();
                if (o instanceof IReference)
                {
                    try
                    {
                    if (((IReference) o).getObjectType() == type &&
                            ((IReference) o).getName().equalsIgnoreCase(name))
                    {
                        return true;
                    }
                    }catch (Exception ignored) {}
                    // An IReference payload is not tested again as a CoreBean.
                    continue;
                }
                if (o instanceof CoreBean)
                {
                    try
                    {
                    if (((CoreBean) o).getObjectType() == type &&
                            ((CoreBean) o).getName().equalsIgnoreCase(name))
                    {
                        return true;
                    }
                    }catch (Exception ignored) {}
                        
                }
            }
        }
        return false;
    }

    
    /**
     * Prints height rows of width cells, y outer and x inner, each cell as "|key:" followed by the
     * tile's image name. The pooled builder is released only after toString has copied its text.
     */
    public String toString()
    {
        StringBuilder out = StringBufferCache.getBuffer();
        try
        {
        out.append("RuleMap for:" + beanKey + " w:" + width + " h:" + height + "\n");
        if (children != null)
        {
            String key;
            RuleMapTile tile;
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                { 
                    key =RuleMap.getKey(x, y);
                    tile = get(x, y);
                    out.append("|" + key + ":");
                    if (tile != null)
                    {
                        out.append(tile.getImageName());
                    }
                    else
                    {
                        // Ten spaces stand in for an empty cell so the row keeps a similar width.
                        out.append("          "); 
                    }
                }
                out.append("|\n");
            }
        }
        return out.toString();
        }
        finally
        {
            StringBufferCache.releaseBuffer(out);
        }
    }

    public void setImage(BufferedImage img)
    {
        image100 = img;
    }

    public BufferedImage GetImage()
    {
        return image100;
    }

    public void resetIamges()
    {
        image100 = null;
    }

    /**
     * The array is indexed map[x][y] and must be at least width by height, and null entries leave
     * cells empty. Because put only adds, calling this on a filled map keeps tiles outside the new
     * size and appends to tiles.
     */
    public void populateMap(Dimension mapSize, String beanKey, RuleMapTile[][] map)
    {
        setWidth(mapSize.width);
        setHeight(mapSize.height);
        setBeanKey(beanKey);
        for (int x = 0; x < mapSize.width; x++)
        {
            for (int y = 0; y < mapSize.height; y++)
            {
                put(x, y, map[x][y]);
            }
        }
    }

    /**
     * Disposes every tile and then drops the map itself, so later calls to put, get or getObjects
     * throw NullPointerException.
     */
    public void dispose()
    {
        if (children != null)
        {
            Iterator<String> it = children.keySet().iterator();
            while (it.hasNext())
            {
                children.get(it.next()).dispose();
            }
            children.clear();
        }
        children = null;
        image100 = null;
    }
}
