/*
 * Defines a fixed set of authorization tasks as constants, linked in creation order and indexed by
 * id. The private constructor runs only during static initialization, in declaration order, which
 * gives INVALID_TASK through VIEW_OBJS_TASK ids 0 to 8, matching the tasks array. Tasks can be
 * found by name, by id or by walking the list. Helper holds one flag per task id. It enforces the
 * allow/deny pairs in allowDenyPairs, either by throwing CoreException or by clearing one side of
 * a clashing pair.
 */
package com.brinera.calcmgr.core;

import com.brinera.calcmgr.excp.CoreException;

import java.util.Enumeration;

/**
 *
 * Authorization Tasks.
 *
 *
 */

public class HBRTasks
{
	private final int id;
	private final String name;

	/**
	 * Counts constructed instances, so it reaches 9 once every constant exists.
	 */
	private static int upperBound = 0;
	static HBRTasks first = null;
	private static HBRTasks last = null;
	private HBRTasks prev;
	private HBRTasks next;

	public static final int TASK_INVALID_TASK					= 0;
	public static final int TASK_ADMINISTRATOR_TASK				= 1;
	public static final int TASK_LAUNCH_TASK					= 2;
	public static final int TASK_CREATE_RULE_OBJS_TASK			= 3;
	public static final int TASK_MODIFY_RULE_OBJS_TASK			= 4;
	public static final int TASK_NO_LAUNCH_TASK					= 5;
	public static final int TASK_NO_CREATE_RULE_OBJS_TASK		= 6;
	public static final int TASK_NO_MODIFY_RULE_OBJS_TASK		= 7;
	public static final int TASK_VIEW_OBJS_TASK					= 8;

	// public constructor is not allowed for type-safety
	private HBRTasks(int id, String name)
	{
		this.id = id;
		this.name = name;
		++upperBound;

		if (first == null) first = this;
		if (last != null)
		{
			this.prev = last;
			last.next = this;
		}
		last = this;
	}

	/**
	 * The cursor starts at first when the enumeration is created and follows the next links.
	 */
	public static Enumeration<HBRTasks> elements()
	{
		return new Enumeration<HBRTasks>()
			{

				private HBRTasks curr = first;

				public boolean hasMoreElements()
				{
					return curr != null;
				}

				public HBRTasks nextElement()
				{
					HBRTasks c = curr;
					curr = curr.next();
					return c;
				}
			};
	}

	/**
	 * Exact, case-sensitive name match; an unknown or null name gives INVALID_TASK.
	 */
	public static HBRTasks getTask(String s)
	{
		Enumeration<HBRTasks> e = elements();

		HBRTasks temp = null;

		while (e.hasMoreElements())
		{
			temp = e.nextElement();
			String s1 = temp.toString();
			if (s1.equals(s)) return temp;
		}
		return INVALID_TASK;

	}

	public String toString()
	{
		return name;
	}

	/**
	 * upperBound plus one, which is 10 with nine tasks, so every id from 0 to 8 has a slot in a
	 * Helper.
	 */
	public static int size()
	{
		return upperBound + 1;
	}

	public int getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public static HBRTasks first()
	{
		return first;
	}

	public static HBRTasks last()
	{
		return last;
	}

	public HBRTasks prev()
	{
		return prev;
	}

	public HBRTasks next()
	{
		return next;
	}

	/**
	 * Helper class for performing operations on a set of tasks.
	 */

	public static class Helper
	{

		/**
		 * Indexed by task id; a true entry means that task is granted.
		 */
		private boolean[] indicators;

		public Helper()
		{
			indicators = new boolean[HBRTasks.size()];
			for (int i = 0; i < indicators.length; i++)
				indicators[i] = false;
		}

		public Helper(Helper another)
		{
			this();
			if (another != null)
			{
				for (int i = 0; i < indicators.length; i++)
					indicators[i] = another.indicators[i];
			}
		}

		/**
		 * Copies only as many entries as both arrays hold.
		 */
		public Helper(Boolean[] indicators)
		{
			this();
			if (indicators != null)
			{
				for (int i = 0; (i < indicators.length && i < this.indicators.length); i++)
				{
					this.indicators[i] = indicators[i].booleanValue();
				}
			}
		}

		public Boolean[] getIndicators()
		{
			Boolean[] retval = new Boolean[HBRTasks.size()];
			for (int i = 0; i < indicators.length; i++)
				retval[i] = new Boolean(indicators[i]);
			return retval;
		}

		/**
		 * Only sets flags and never clears them; a null array does nothing.
		 */
		private void updateTasks(HBRTasks[] tasks)
		{
			if (tasks == null) return; // nothing to do
			for (int i = 0; i < tasks.length; i++)
				indicators[tasks[i].getID()] = true;
		}

		/**
		 * Flags are applied before the check, so after CORE199 the clashing flags stay set. For
		 * example, LAUNCH_TASK with NO_LAUNCH_TASK throws, naming LAUNCH_TASK.
		 */
		public void addTasks(HBRTasks[] tasks) throws CoreException
		{
			updateTasks(tasks);

			// now take care of btw allows and denys
			for (int i = 0; i < allowDenyPairs.length; i++)
			{
				if (indicators[allowDenyPairs[i].allow] && indicators[allowDenyPairs[i].deny])
				{
					String taskName = HBRTasks.getTask(allowDenyPairs[i].allow).getName();

					throw new CoreException("CORE199", new Object[] { taskName });
				}
			}
		}

		/**
		 * When both sides of a pair are set, assumeDeny clears the allow side; otherwise the deny
		 * side is cleared.
		 */
		public void addTasks(HBRTasks[] tasks, boolean assumeDeny)
		{
			updateTasks(tasks);

			// now take care of btw allows and denys
			for (int i = 0; i < allowDenyPairs.length; i++)
			{
				if (indicators[allowDenyPairs[i].allow] && indicators[allowDenyPairs[i].deny])
				{
					if (assumeDeny)
						indicators[allowDenyPairs[i].allow] = false;
					else
						indicators[allowDenyPairs[i].deny] = false;
				}
			}
		}

		/**
		 * Names of the set tasks, one per line, in id order.
		 */
		public String toString()
		{
			StringBuffer retval = new StringBuffer();
			for (int i = 0; i < indicators.length; i++)
			{
				retval.append("");
				if (indicators[i])
					retval.append(HBRTasks.getTask(i).getName() + "\n");
			}
			return retval.toString();
		}

		public void addTasks(Helper other, boolean assumeDeny)
		{
			for (int i = 0; i < indicators.length; i++)
			{
				indicators[i] = indicators[i] || other.indicators[i];
			}
			addTasks((HBRTasks[]) null, assumeDeny);
		}

		/**
		 * ORs in the other flags, then throws if any pair clashes; the merged flags are kept
		 * either way.
		 */
		public void addTasks(Helper other) throws CoreException
		{
			for (int i = 0; i < indicators.length; i++)
			{
				indicators[i] = indicators[i] || other.indicators[i];
			}
			addTasks((HBRTasks[]) null);
		}

		/**
		 * add inherited tasks
		 */
		public void addInheritedTasks(Helper other)
		{

			// address allow/deny clashes
			addTasks((HBRTasks[]) null, true);
			other.addTasks((HBRTasks[]) null, true);

			for (int i = 0; i < indicators.length; i++)
			{
				indicators[i] = indicators[i] || other.indicators[i];
				try
				{
					addTasks((HBRTasks[]) null);
				}
				catch (CoreException e)
				{
					indicators[i] = false;
				}

			}
		}

		public boolean isSet(HBRTasks task)
		{
			return indicators[task.getID()];
		}

		/**
		 * any set?
		 */
		public boolean somethingSet()
		{
			for (int i = 0; i < indicators.length; i++)
			{
				if (indicators[i]) return true;
			}
			return false;
		}

		/**
		 * Also true when no flag is set.
		 */
		public boolean isOnlyLaunchNoLSet()
		{
			for (int i = 0; i < indicators.length; i++)
			{
				if (indicators[i] && i != HBRTasks.LAUNCH_TASK.getID()
						&& i != HBRTasks.NO_LAUNCH_TASK.getID())
					return false;
			}
			return true;
		}

		/**
		 * True only when the two tasks are the two sides of one allow/deny pair; the same task
		 * twice gives false.
		 */
		public static boolean areOpposites(HBRTasks aPriv, HBRTasks bPriv)
		{
			boolean opposites;
			Helper temp = new Helper();
			try
			{
				temp.addTasks(new HBRTasks[] { aPriv, bPriv });
				//Both privileges simply merged
				opposites = false;
			}
			catch (CoreException e)
			{
				//Both privileges can't be merged together
				opposites = true;
			}
			return opposites;
		}

	}

	/**
	 * These must stay in id order; getTask(int) and the tasks array rely on position matching id.
	 */
	public static final HBRTasks INVALID_TASK					= new HBRTasks(TASK_INVALID_TASK,
																			"INVALID_TASK");
	public static final HBRTasks ADMINISTRATOR_TASK				= new HBRTasks(
																			TASK_ADMINISTRATOR_TASK,
																			"ADMINISTRATOR_TASK");
	public static final HBRTasks LAUNCH_TASK					= new HBRTasks(TASK_LAUNCH_TASK,
																			"LAUNCH_TASK");
	public static final HBRTasks CREATE_RULE_OBJS_TASK			= new HBRTasks(
																			TASK_CREATE_RULE_OBJS_TASK,
																			"CREATE_RULE_OBJS_TASK");
	public static final HBRTasks MODIFY_RULE_OBJS_TASK			= new HBRTasks(
																			TASK_MODIFY_RULE_OBJS_TASK,
																			"MODIFY_RULE_OBJS_TASK");
	public static final HBRTasks NO_LAUNCH_TASK					= new HBRTasks(TASK_NO_LAUNCH_TASK,
																			"NO_LAUNCH_TASK");
	public static final HBRTasks NO_CREATE_RULE_OBJS_TASK		= new HBRTasks(
																			TASK_NO_CREATE_RULE_OBJS_TASK,
																			"NO_CREATE_RULE_OBJS_TASK");
	public static final HBRTasks NO_MODIFY_RULE_OBJS_TASK		= new HBRTasks(
																			TASK_NO_MODIFY_RULE_OBJS_TASK,
																			"NO_MODIFY_RULE_OBJS_TASK");
	public static final HBRTasks VIEW_OBJS_TASK					= new HBRTasks(TASK_VIEW_OBJS_TASK,
																			"VIEW_OBJS_TASK");

	private static HBRTasks[] tasks = new HBRTasks[] { INVALID_TASK, ADMINISTRATOR_TASK,
			LAUNCH_TASK, CREATE_RULE_OBJS_TASK, MODIFY_RULE_OBJS_TASK, NO_LAUNCH_TASK,
			NO_CREATE_RULE_OBJS_TASK, NO_MODIFY_RULE_OBJS_TASK, VIEW_OBJS_TASK, };

	/**
	 * getUserPrivs and getObjPrivs return these arrays themselves, not copies.
	 */
	private static HBRTasks[] userPrivs = new HBRTasks[] { ADMINISTRATOR_TASK,
			CREATE_RULE_OBJS_TASK, NO_CREATE_RULE_OBJS_TASK, };
	private static HBRTasks[] objPrivs = new HBRTasks[] { LAUNCH_TASK,
			MODIFY_RULE_OBJS_TASK, NO_LAUNCH_TASK, NO_MODIFY_RULE_OBJS_TASK, VIEW_OBJS_TASK };

	public static HBRTasks[] getUserPrivs()
	{
		return userPrivs;
	}

	public static HBRTasks[] getObjPrivs()
	{
		return objPrivs;
	}

	/**
	 * Null for any id outside 0 to 8.
	 */
	public static HBRTasks getTask(int id)
	{
		if (id >= 0 && id < tasks.length)
		{
			return tasks[id];
		}
		return null;
	}

	// allows and deny pairs
	private static class AllowDenyPair
	{
		int allow, deny;

		AllowDenyPair(int allow, int deny)
		{
			this.allow = allow;
			this.deny = deny;
		}
	}

	/**
	 * Declared after the task constants, so their ids already exist when these pairs are built.
	 */
	final static AllowDenyPair[] allowDenyPairs = { new AllowDenyPair(LAUNCH_TASK.getID(),
			NO_LAUNCH_TASK.getID()),

	new AllowDenyPair(CREATE_RULE_OBJS_TASK.getID(), NO_CREATE_RULE_OBJS_TASK.getID()),

	new AllowDenyPair(MODIFY_RULE_OBJS_TASK.getID(), NO_MODIFY_RULE_OBJS_TASK.getID()), };

}
