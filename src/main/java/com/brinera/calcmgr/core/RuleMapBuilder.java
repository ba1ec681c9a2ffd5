package com.brinera.calcmgr.core;

import com.brinera.calcmgr.beans.ConditionComponentBean;
import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FormulaComponentBean;
import com.brinera.calcmgr.beans.LoopComponentBean;
import com.brinera.calcmgr.beans.MemberBlockComponentBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.RuleMap;
import com.brinera.calcmgr.beans.RuleMapTile;
import com.brinera.calcmgr.beans.TemplateReferenceBean;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.interfaces.IReference;
import com.brinera.calcmgr.interfaces.IUserContext;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays the flow of a rule out on the tile grid of a RuleMap, as the rule designer draws it: Begin at the top, the
 * components of the rule one under the other, the children of a range, loop, member block or condition one column
 * to the right between its opening and closing tiles (the else branch under an Else tile), End at the bottom. Each
 * tile holds the component, or the reference of the shared component or rule, it stands for.
 */
public class RuleMapBuilder {

	private final IUserContext userContext;
	private final List<RuleMapTile> tiles = new ArrayList<RuleMapTile>();
	private int width = 1;
	private int height = 0;

	public RuleMapBuilder(IUserContext userContext) {
		this.userContext = userContext;
	}

	/**
	 * The map of the rule's flow.
	 */
	public RuleMap build(RuleBean rule) {
		tiles.clear();
		width = 1;
		height = 0;
		add(0, new RuleMapTile(RuleMapTile.START, true), null);
		addChildren(0, rule.getChildren());
		add(0, new RuleMapTile(RuleMapTile.END, true), null);
		RuleMapTile[][] grid = new RuleMapTile[width][height];
		for (RuleMapTile tile : tiles) {
			grid[tile.getPosX()][tile.getPosY()] = tile;
		}
		String key = String.valueOf(rule.getId());
		RuleMap map = new RuleMap(RepoObjTypes.RULES, key);
		map.populateMap(new Dimension(width, height), key, grid);
		return map;
	}

	private void addChildren(int x, Object[] children) {
		for (Object child : children) {
			if (child instanceof IReference) {
				IReference reference = (IReference) child;
				CoreBean bean = reference.getCoreBean(userContext);
				int type = bean instanceof RuleBean ? RuleMapTile.RULE
						: bean instanceof FormulaComponentBean ? RuleMapTile.FORMULA : RuleMapTile.SCRIPT;
				RuleMapTile tile = add(x, new RuleMapTile(type, !reference.isDisabled()), reference);
				tile.setLabel(bean.getName());
				tile.setShared(true);
			} else if (child instanceof ConditionComponentBean) {
				ConditionComponentBean condition = (ConditionComponentBean) child;
				add(x, new RuleMapTile(RuleMapTile.IF, !condition.isDisabled()), condition);
				addChildren(x + 1, condition.getThenObjects());
				if (condition.getElseObjectCount() > 0) {
					add(x, new RuleMapTile(RuleMapTile.ELSE, !condition.isDisabled()), null);
					addChildren(x + 1, condition.getElseObjects());
				}
				add(x, new RuleMapTile(RuleMapTile.END_IF, !condition.isDisabled()), null);
			} else if (child instanceof LoopComponentBean || child instanceof MemberBlockComponentBean) {
				CoreBean container = (CoreBean) child;
				int type = child instanceof MemberBlockComponentBean ? RuleMapTile.MEMBER_BLOCK
						: ((LoopComponentBean) child).isFixedLoop() ? RuleMapTile.FIXED_LOOP
						: ((LoopComponentBean) child).isDataLoop() ? RuleMapTile.DATA_RANGE : RuleMapTile.MEMBER_RANGE;
				add(x, new RuleMapTile(type, !container.isDisabled()), container);
				addChildren(x + 1, container.getChildren());
				// the end tile of each container follows its opening tile
				add(x, new RuleMapTile(type + 1, !container.isDisabled()), null);
			} else if (child instanceof CoreBean) {
				CoreBean bean = (CoreBean) child;
				int type = bean instanceof TemplateReferenceBean ? RuleMapTile.TEMPLATE
						: bean instanceof RuleBean ? RuleMapTile.RULE
						: bean instanceof FormulaComponentBean ? RuleMapTile.FORMULA : RuleMapTile.SCRIPT;
				add(x, new RuleMapTile(type, !bean.isDisabled()), bean);
			}
		}
	}

	private RuleMapTile add(int x, RuleMapTile tile, Object object) {
		tile.setObject(object);
		if (object instanceof CoreBean) {
			tile.setLabel(Util.toString(((CoreBean) object).getDisplayLabel()));
			tile.setShared(((CoreBean) object).isShared());
		} else if (object instanceof IReference) {
			// the map keys the beans of its tiles; a reference, the tile of a shared object, gets its key here
			((IReference) object).setProperty(CalcMgrConstants.TILE_KEY, RuleMap.getKey(x, height));
		}
		tile.setPosX(x);
		tile.setPosY(height++);
		width = Math.max(width, x + 1);
		tiles.add(tile);
		return tile;
	}
}
