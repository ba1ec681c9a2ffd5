/*
 * Collects the outcome of an import: error and import message text joined by newlines, per-object
 * status entries, and the list of imported objects. Adding an error message also marks the import
 * as failed, while setImportSuccess can set the flag directly. Status entries are kept in a hash
 * list keyed by object type and name, so they can be looked up by key or by index.
 * generateImportedXML turns the imported objects into a status document that groups each
 * recognised bean kind under its own element.
 */
package com.brinera.calcmgr.xml;

import com.brinera.calcmgr.beans.CoreBean;
import com.brinera.calcmgr.beans.FolderBean;
import com.brinera.calcmgr.beans.RuleBean;
import com.brinera.calcmgr.beans.SequenceBean;
import com.brinera.calcmgr.beans.TemplateBean;
import com.brinera.calcmgr.beans.VariableBean;
import com.brinera.calcmgr.common.CHashList;
import com.brinera.calcmgr.common.CalcManagerStrings;
import com.brinera.calcmgr.common.StringBufferCache;
import com.brinera.calcmgr.interfaces.IKeyGenerator;
import com.brinera.calcmgr.interfaces.IShortcut;
import com.brinera.calcmgr.interfaces.ObjectIDResolver;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlImportStatus
{

	/**
	 * Error lines joined with newlines; a non-empty buffer is what hasError reports.
	 */
	private StringBuilder errorMsg = new StringBuilder();

	/**
	 * Held by reference rather than copied, so dispose clears the caller's list as well.
	 */
	private List<Object> importedObjects = null;

	/**
	 * Keyed through XmlImportStatusObject.keyGen, so type 3 and name Rev give the key 3:Rev.
	 */
	private CHashList<String, XmlImportStatusObject> objectStatusList = new CHashList<String, XmlImportStatus.XmlImportStatusObject>(
			XmlImportStatusObject.keyGen);

	private StringBuilder importMsg = new StringBuilder();

	/**
	 * Starts true and is cleared by every addErrorMessage call; import messages never change it.
	 */
	private boolean importSuccess = true;
	/**
	 * Default success, failure and title texts come from the string table and can be replaced
	 * through their setters.
	 */
	private String succMsg = CalcManagerStrings.getString(2021);
	private String failMsg = CalcManagerStrings.getString(2022);
    private String title =CalcManagerStrings.getString(140);

    public String getErrorMessage()
	{
		return this.errorMsg.toString();
	}

	public void addErrorMessage(String errorMsg)
	{
		// The separator is added only between entries, so the text never starts with a newline.
		if (this.errorMsg.length() > 0)
			this.errorMsg.append("\n");
		this.errorMsg.append(errorMsg);
		this.importSuccess = false;
	}

	public List<Object> getImportedObjects()
	{
		return importedObjects;
	}

	public void setImportedObjects(List<Object> importedObjects)
	{
		this.importedObjects = importedObjects;
	}

	public String getImportMsg()
	{
		return importMsg.toString();
	}

	public boolean hasError()
	{
		// Checks for null because dispose drops the buffer reference.
		return (null != errorMsg && errorMsg.length() > 0);
	}

	@Override
	public String toString()
	{
		// Errors come first when both kinds exist; the pooled buffer is released in the finally
		// block after its contents are copied into the returned string.
		if (this.errorMsg.length() == 0)
			return importMsg.toString();
		else if (this.importMsg.length() == 0)
			return errorMsg.toString();
		else
		{
			StringBuilder buf = StringBufferCache.getBuffer();
			try
			{
				buf.append(errorMsg);
				buf.append("\n");
				buf.append(importMsg);
				return buf.toString();
			}
			finally
			{
				StringBufferCache.releaseBuffer(buf);
			}
		}
	}

	public void addImportMessage(String message)
	{
		if (importMsg.length() > 0)
			importMsg.append("\n");
		importMsg.append(message);
	}

	public void addObjectStatus(String msg, int objectType, String name)
	{
		objectStatusList.add(new XmlImportStatusObject(msg, objectType, name));
	}

	public XmlImportStatusObject getStatusObject(int objectType, String name)
	{
		// Builds the key in the same type:name form as the key generator, so it finds entries
		// added by addObjectStatus.
		return objectStatusList.getValue(XmlImportStatusObject.keyGen.generateKey(objectType,
				name));
	}

	public String generateImportedXML(ObjectIDResolver resolver) throws Exception
	{

		// Builds a fresh document, fills it through the overload below and serialises it.
		Document doc = XmlObject.createXmlDocument();
		generateImportedXML(doc, resolver);
		return XmlObject.getXML(doc);
	}

	/**
	 * Create the XML Status as w3c dom node.
	 */
	public Node generateImportedXML(Document doc, ObjectIDResolver resolver) throws Exception
	{
		// Group elements are created only when the first object of their kind appears, so empty
		// groups are left out and groups follow the order of first occurrence.
		Node root = doc.createElement("status");

		Node rules = null;
		Node rSets = null;
		Node vars = null;
		Node fldrs = null;
		Node tmpls = null;
		Node shortcuts = null;
		if (importedObjects != null)
		{
			Object o = null;
			for (int i = 0; i < importedObjects.size(); i++)
			{
				o = importedObjects.get(i);

				// The checks run in this order, so an object matching several types lands in the
				// first matching group; objects of any other type are skipped.
				if (o instanceof RuleBean)
				{
					RuleBean rb = (RuleBean) o;

					if (rules == null)
					{
						rules = doc.createElement("rules");
						root.appendChild(rules);
					}

					Element ruleNode = doc.createElement("rule");
					ruleNode.setAttribute("application", rb.getLocation());
					ruleNode.setAttribute("plantype", rb.getPlanType());
					ruleNode.setAttribute("name", rb.getName());
					// Only the imported objects are listed, each with the fixed status success.
					ruleNode.setAttribute("status", "success");
					rules.appendChild(ruleNode);
				}
				else if (o instanceof TemplateBean)
				{
					TemplateBean tb = (TemplateBean) o;

					if (tmpls == null)
					{
						tmpls = doc.createElement("templates");
						root.appendChild(tmpls);
					}

					Element tmplNode = doc.createElement("template");
					tmplNode.setAttribute("application", tb.getLocation());
					tmplNode.setAttribute("plantype", tb.getPlanType());
					tmplNode.setAttribute("name", tb.getName());
					tmplNode.setAttribute("status", "success");
					tmpls.appendChild(tmplNode);
				}
				else if (o instanceof SequenceBean)
				{
					SequenceBean sb = (SequenceBean) o;

					if (rSets == null)
					{
						rSets = doc.createElement("rulesets");
						root.appendChild(rSets);
					}

					// Rulesets carry no plantype attribute, unlike rules, templates and variables.
					Element rsNode = doc.createElement("ruleset");
					rsNode.setAttribute("application", sb.getLocation());
					rsNode.setAttribute("name", sb.getName());
					rsNode.setAttribute("status", "success");
					rSets.appendChild(rsNode);
				}
				else if (o instanceof VariableBean)
				{
					VariableBean vb = (VariableBean) o;
					if (vars == null)
					{
						vars = doc.createElement("variables");
						root.appendChild(vars);
					}

					Element varNode = doc.createElement("variable");
					varNode.setAttribute("application", vb.getLocation());
					varNode.setAttribute("plantype", vb.getPlanType());
					varNode.setAttribute("name", vb.getName());
					varNode.setAttribute("status", "success");
					varNode.setAttribute("type", vb.getValueTypeString());
					
					// The resolver is used only for rule variables, to name the parent rule; when
					// it returns null, the rule attribute is left out.
					if (vb.isRuleVariable()){
						CoreBean bean=resolver.getRule(vb.getParentId());
						if (bean!=null)
							varNode.setAttribute("rule", bean.getName()); 
					}
					vars.appendChild(varNode);
				}
				else if (o instanceof FolderBean)
				{
					FolderBean fb = (FolderBean) o;
					if (fldrs == null)
					{
						fldrs = doc.createElement("folders");
						root.appendChild(fldrs);
					}

					Element fldrNode = doc.createElement("folder");
					fldrNode.setAttribute("name", fb.getName());
					fldrNode.setAttribute("status", "success");
					fldrs.appendChild(fldrNode);
				}
				else if (o instanceof IShortcut)
				{
					IShortcut shortcut = (IShortcut) o;
					if (shortcuts == null)
					{
						shortcuts = doc.createElement("shortcuts");
						root.appendChild(shortcuts);
					}

					Element shotCutNode = doc.createElement("shortcut");
					shotCutNode.setAttribute("application", shortcut.getReference()
							.getApplication());
					shotCutNode.setAttribute("plantype", shortcut.getReference().getPlanType());
					shotCutNode.setAttribute("name", shortcut.getReference().getName());
					shotCutNode.setAttribute("status", "success");
					// obj_type and type both carry the referenced object's type number.
					shotCutNode.setAttribute("obj_type", String.valueOf(shortcut.getReference()
							.getObjectType()));
					shotCutNode.setAttribute("type", String.valueOf(shortcut.getReference()
							.getObjectType()));
					shotCutNode.setAttribute("source_application", shortcut.getSourceApplication());
					shotCutNode.setAttribute("source_plan_type", shortcut.getSourcePlanType());
					shortcuts.appendChild(shotCutNode);
				}
			}
		}

		// A DOM document accepts only one document element, so doc must not already have one.
		doc.appendChild(root);

		return root;
	}

	public boolean isImportSuccess()
	{
		return importSuccess;
	}

	public void setImportSuccess(boolean importSuccess)
	{
		this.importSuccess = importSuccess;
	}

	public static class XmlImportStatusObjectKeyGen implements
			IKeyGenerator<String, XmlImportStatusObject>
	{
		public XmlImportStatusObjectKeyGen()
		{
		}

		@Override
		public String generateKey(XmlImportStatusObject object)
		{
			// Same type:name form as the overload below, so type 2 and name Budget give 2:Budget.
			return String.valueOf(object.objectType) + ':' + object.name;
		}

		public String generateKey(int objectType, String name)
		{
			return String.valueOf(objectType) + ':' + name;
		}
	}

	public static class XmlImportStatusObject
	{
		/**
		 * Shared by all instances; the outer class uses it both to key the hash list and to build
		 * lookup keys.
		 */
		static XmlImportStatusObjectKeyGen keyGen = new XmlImportStatusObjectKeyGen();
		String msg;
		int objectType;
		String name;

		public XmlImportStatusObject(String msg, int objectType, String name)
		{
			this.msg = msg;
			this.objectType = objectType;
			this.name = name;
		}

		@Override
		public String toString()
		{
			return msg;
		}

		public int getObjectType()
		{
			return objectType;
		}

		public void setObjectType(int objectType)
		{
			this.objectType = objectType;
		}

		public String getMsg()
		{
			return msg;
		}

		public void setMsg(String msg)
		{
			this.msg = msg;
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}
	}

	public int getObjectStatusCount()
	{
		// Returns 0 after dispose has released the list.
		return null == objectStatusList ? 0 : objectStatusList.size();
	}

	public List<XmlImportStatus.XmlImportStatusObject> getObjectStatusList()
	{
		return objectStatusList;
	}

	public XmlImportStatusObject getStatusObject(int index)
	{
		// Index-based access that complements the key lookup in getStatusObject(int, String).
		return objectStatusList.get(index);
	}

	public String getSuccessMessage()
	{
		return this.succMsg;
	}

	public void setSuccessMessage(String msg)
	{
		this.succMsg = msg;
	}

	public String getFailMessage()
	{
		return this.failMsg;
	}

	public void setFailMessage(String msg)
	{
		this.failMsg = msg;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String msg)
	{
		this.title = msg;
	}

	/**
	 * hasError and getObjectStatusCount check for the nulls set here and return false and 0
	 * afterwards.
	 */
	public void dispose()
	{
		if (null != this.importedObjects)
		{
			this.importedObjects.clear();
			this.importedObjects = null;
		}
		if (null != this.objectStatusList)
		{
			objectStatusList.clear();
			objectStatusList = null;
		}

		this.errorMsg = null;
		this.importMsg = null;
	}
}
