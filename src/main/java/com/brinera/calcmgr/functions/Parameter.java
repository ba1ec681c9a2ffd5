package com.brinera.calcmgr.functions;

import com.brinera.calcmgr.common.ResourceUtils;
import com.brinera.calcmgr.common.Util;
import com.brinera.calcmgr.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.stream.XMLStreamWriter;

/**
 * Describes one function parameter. Most string getters return "" for null and array getters
 * return empty arrays. getTypes, getDefaultVal and getEnclosingText can still return null.
 */
public final class Parameter implements Cloneable
{
    /**
     * Suffixes of the resource keys built in generateResourceString, e.g. "Fn_param0_description".
     */
    private static final String PARAM="_param";

    private static final String DESCR="_description";

    private static final String ABBR="_abbreviation";

    /**
     * Values returned by getTypeValueSubType.
     */
    private static final String SUBTYPE_DIMS="dimensions";

    private static final String SUBTYPE_DIMTYPES="dimensionTypes";

    private static final String SUBTYPE_VALUES="values";

    private static final String SUBTYPE_DEFAULT="default";

    private String name;

    private String description;

    private String descriptionLabel;

    private String abbreviation;

    private String abbreviationLabel;

    private String defaultVal;

    private String[] types;

    private String typevalue;

    private boolean optional=false;

    private boolean canDefault=false;

    private boolean repeatable=false;

    private boolean isArray = false;

    private boolean isQuoted= false;
    
    private String enclosingText = null;
    
    private String prompt;

    private String[] dimensions;

    private String[] dimensionTypes;

    private ArrayList<String> values=null;


    /**
     * Constructor.
     *
     */
    public Parameter()
    {
    }

    /**
     * Constructor.
     *
     * @param name
     *           parameter name
     */
    public Parameter(String name)
    {
        this.name=name;
    }

    private String returnEmptyStr(String str)
    {
        if (str == null)
            return "";
        else
            return str;
    }


    /** Get parameter name.
     * @return parameter name
     */
    public String getName()
    {
        return returnEmptyStr(name);
    }

    /** Set parameter name.
     * @param name
     *  parameter name
     */
    public void setName(String name)
    {
        this.name=name;
    }

    /** Get parameter description.
     * @return parameter description
     */
    public String getDescription()
    {
        return returnEmptyStr(description);
    }

    /** Set parameter description.
     * @param desc
     * parameter description
     */
    public void setDescription(String desc)
    {
        this.description=desc;
    }

    /** Get parameter description label.
     * @return parameter description label
     */
    public String getDescriptionLabel()
    {
        return returnEmptyStr(descriptionLabel);
    }

    /** Set parameter description label.
     * @param label
     *   parameter description label
     */
    public void setDescriptionLabel(String label)
    {
        descriptionLabel=label;
    }

    /** Get parameter abbreviation.
     * @return parameter abbreviation
     */
    public String getAbbreviation()
    {
        // Falls back to the name as stored, which may be null, because this path does not go
        // through returnEmptyStr.
        if (abbreviation==null || abbreviation.isEmpty())
            return name;
        else
            return returnEmptyStr(abbreviation);
    }

    /** Set parameter abbreviation.
     * @param abbr
     * parameter abbreviation
     */
    public void setAbbreviation(String abbr)
    {
        abbreviation=abbr;
    }

    /** Get parameter abbreviation label.
     * @return parameter abbreviation label
     */
    public String getAbbreviationLabel()
    {
        return returnEmptyStr(abbreviationLabel);
    }

    /** Set parameter abbreviation label.
     * @param label
     *  parameter abbreviation label
     */
    public void setAbbreviationLabel(String label)
    {
        abbreviationLabel=label;
    }

    /** Get parameter type.
     * @return 
     *   parameter type
     */
    public String[] getTypes()
    {
        return types;
    }

    /** Set parameter type.
     * @param types 
     *  parameter type
     */
    public void setTypes(String[] types)
    {
        this.types=types;
    }

    /** Check whether the parameter is optional.
     * @return 
     *  true if the parameter is optional
     */
    public boolean isOptional()
    {
        return optional;
    }

    /** Set optional flag.
     * @param optional true if parameter is optional 
     */
    public void setOptional(boolean optional)
    {
        this.optional=optional;
    }

    /**
     * Check whether the parameter can have its value set to default.
     * 
     * @return true if parameter can have default value
     */
    public boolean canDefault()
    {
        return canDefault;
    }

    /**
     * Set canDefault flag.
     * 
     * @param canDefault      true if parameter can be defaulted
     */
    public void setCanDefault(boolean canDefault)
    {
        this.canDefault=canDefault;
    }

    /**
     * Check whether the parameter is repeatable.
     * 
     * @return true if parameter is repeatable
     */
    public boolean isRepeatable()
    {
        return repeatable;
    }

    /**
     * Set repeatable flag.
     * 
     * @param repeatable 
     *            true if parameter is repeatable
     */
    public void setRepeatable(boolean repeatable)
    {
        this.repeatable=repeatable;
    }

    /** Get Function prompt.
     * @return 
     *  Function prompt
     */
    public String getPrompt()
    {
        return returnEmptyStr(prompt);
    }

    /** Set Function prompt.
     * @param prompt 
     *   Function prompt
     */
    public void setPrompt(String prompt)
    {
        this.prompt=prompt;
    }

    /** Get Function parameter dimensions.
     * @return 
     *  Function parameter dimensions
     */
    public String[] getDimensions()
    {
        if (dimensions == null)
        {
            return Util.EMPTY_STRINGS;
        }

        return dimensions;
    }

    /** Set Function parameter dimensions.
     * @param dimensions 
     *   Function parameter dimensions
     */
    public void setDimensions(String[] dimensions)
    {
        this.dimensions=dimensions;
    }

    /** Get Function parameter dimension type.
     * @return 
     *  Function parameter dimension type
     */
    public String[] getDimensionTypes()
    {
        if (this.dimensionTypes == null)
        {
            return Util.EMPTY_STRINGS;
        }

        return dimensionTypes;
    }

    /** Set Function parameter dimension type.
     * @param types 
     *  Function parameter dimension type
     */
    public void setDimensionTypes(String[] types)
    {
        this.dimensionTypes=types;
    }

    /** Add Function parameter value.
     * @param value 
     *   Function parameter value
     */
    public void addValue(String value)
    {
        if (this.values == null)
        {
            this.values=new ArrayList<String>();
        }

        values.add(value);
    }

    /** Get Function parameter value.
     * @return 
     *   Function parameter value list
     */
    public String[] getValues()
    {
        if (this.values == null)
        {
            return Util.EMPTY_STRINGS;
        }

        // Returns a new array each time.
        return values.toArray(Util.EMPTY_STRINGS);
    }

    /** Get default Function parameter value.
     * @return 
     *  default Function value
     */
    public String getDefaultVal()
    {
        return defaultVal;
    }

    /** Set default Function parameter value.
     * @param defVal 
     *   default Function value
     */
    public void setDefaultVal(String defVal)
    {
        defaultVal=defVal;
    }

    /**
     * Write the parameter as xml.
     * 
     * @param writer
     *                 xml stream writer
     */
    public void generateXML(XMLStreamWriter writer) throws Exception
    {
        XmlUtil.createNode(writer, "parameter");

        XmlUtil.setAttribute(writer, "name", getName());

        // Flags are written only when true, so an absent attribute means false.
        if (isOptional())
            XmlUtil.setYesNoAttribute(writer, "optional", isOptional());

        if (canDefault())
            XmlUtil.setYesNoAttribute(writer, "candefault", canDefault());

        if (isRepeatable())
            XmlUtil.setYesNoAttribute(writer, "repeatable", isRepeatable());

        if (!Util.isEmpty(description))
            XmlUtil.createTextNode(writer, "description", getDescription());

        if (!Util.isEmpty(descriptionLabel))
            XmlUtil.createTextNode(writer, "descriptionLabel", getDescriptionLabel());

        // Checks the raw field, so the fallback from abbreviation to name is not written out.
        if (!Util.isEmpty(abbreviation))
            XmlUtil.createTextNode(writer, "abbreviation", getAbbreviation());

        if (!Util.isEmpty(abbreviationLabel))
            XmlUtil.createTextNode(writer, "abbreviationLabel", getAbbreviationLabel());

        // Always written, as "" when there are no types.
        XmlUtil.createTextNode(writer, "paramtype", getCommaString(types));

        if (!Util.isEmpty(prompt))
            XmlUtil.createTextNode(writer, "prompt", getPrompt());

        if (!Util.isEmpty(dimensions))
            XmlUtil.createTextNode(writer, "dimension", getCommaString(dimensions));

        if (!Util.isEmpty(dimensionTypes))
            XmlUtil.createTextNode(writer, "dimensiontype", getCommaString(dimensionTypes));

        if (!Util.isEmpty(defaultVal))
            XmlUtil.createTextNode(writer, "default", defaultVal);

        // Written only when typevalue was set explicitly. The first-type fallback of getTypeValue
        // is not serialized.
        if (!Util.isEmpty(typevalue))
            XmlUtil.createTextNode(writer, "paramvaluetype", getTypeValue());

        if (!Util.isEmpty(values))
        {
            XmlUtil.createNode(writer, SUBTYPE_VALUES);
            for (String value : values)
            {
                XmlUtil.createTextNode(writer, "value", value);
            }

            XmlUtil.endNode(writer);
        }

        XmlUtil.endNode(writer);
    }

    /**
     * Returns "" for a null or empty array.
     */
    static String getCommaString(Object[] objects)
    {
        String text="";
        if (!Util.isEmpty(objects))
        {
            text=Util.arryToString(objects);
        }
        return text;
    }

    /** Check if parameter is of given type.
     * @param type 
     *  parameter type
     * @return 
     *  true if parameter is of given type.
     */
    public boolean isType(String type)
    {
        if (types == null)
            return false;

        for (String t: types)
        {
            // Comparison ignores case. Elements of types must not be null.
            if (t.equalsIgnoreCase(type))
                return true;
           
        }
        return false;
    }

    /** Get Function parameter typevalue.
     * @return 
     *  Function parameter typevalue
     */
    public String getTypeValue()
    {
        // Without an explicit typevalue, types must hold at least one entry, or this throws.
        if (!Util.isEmpty(typevalue))
        {
            return typevalue;
        }
        else
        {
            String[] types=getTypes();
            return types[0];
        }
    }

    /** Set Function parameter Type Value.
     * @param string 
     *  Function parameter Type Value
     */
    public void setTypeValue(String string)
    {
        typevalue=string;
    }

    /**
     * Generate resource file contents in a standard format.
     *
     * @param prop
     *            properties receiving the resource strings
     */
    public void generateResourceString(Function function, int index, Properties prop)
    {
        // Builds the key prefix: a leading "@" is dropped, spaces become underscores and "_param"
        // plus the index is appended. For example, "@My Fn" with index 2 gives "My_Fn_param2".
        String fnName=function.getName();

        if (fnName.startsWith("@"))
            fnName=fnName.substring(1);

        fnName=fnName.replace(' ', '_');
        fnName=fnName + PARAM + index;

        String label=getDescription();
        if (!Util.isEmpty(label))
        {
            // Stores the key in descriptionLabel so that localize can look it up later.
            descriptionLabel=fnName + DESCR;
            prop.setProperty(descriptionLabel, label);
        }

        label=abbreviation;
        if (Util.isEmpty(label))
        {
            // Permanently fills an empty abbreviation with the name. The resulting key is then
            // written unless the name is empty too.
            label=abbreviation=getName();
        }

        if (!Util.isEmpty(label))
        {
            abbreviationLabel=fnName + ABBR;
            prop.setProperty(abbreviationLabel, label);
        }
    }

    public boolean isRange()
    {
        if (Util.isEmpty(types))
            return false;

        // Only the first type is checked, ignoring case.
        if (types[0].equalsIgnoreCase("range"))
            return true;

        return false;
    }

    @Override
    public Object clone()
    {
        // Collections go through the Util clone helpers. Strings and flags are assigned directly,
        // since strings are immutable.
        Parameter p=new Parameter();
        p.values=Util.<String> cloneArrayList(values);

        p.types=Util.<String> cloneTypedArray(types);
        p.dimensions=Util.<String> cloneTypedArray(dimensions);
        p.dimensionTypes=Util.<String> cloneTypedArray(dimensionTypes);

        p.name=name;
        p.description=description;
        p.descriptionLabel=descriptionLabel;
        p.abbreviation=abbreviation;
        p.abbreviationLabel=abbreviationLabel;

        p.defaultVal=defaultVal;
        p.typevalue=typevalue;
        p.optional=optional;
        p.canDefault=canDefault;
        p.repeatable=repeatable;
        p.isArray=isArray;
        p.isQuoted=isQuoted;
        p.enclosingText=enclosingText;
        p.prompt=prompt;

        return p;
    }

    /**
     * Replaces the description and the abbreviation with the bundle values under their stored
     * keys. The current values are the fallback.
     */
    void localize(ResourceBundle bundle)
    {
        String label=getDescriptionLabel();
        if (!Util.isEmpty(label))
        {
            setDescription(ResourceUtils.getSafeString(bundle, label, getDescription()));
        }

        label=getAbbreviationLabel();
        if (!Util.isEmpty(label))
        {
            label=ResourceUtils.getSafeString(bundle, label, getAbbreviation());
        }

        // Covers both a missing abbreviation key and an empty lookup result, so the abbreviation
        // falls back to the name.
        if (Util.isEmpty(label))
        {
            label=getName();
        }

        setAbbreviation(label);
    }

    public String getTypeValueSubType()
    {
        // Precedence: dimensions, then dimension types, then values, then the default.
        if (!Util.isEmpty(dimensions))
        {
            return SUBTYPE_DIMS;
        }
        else if (!Util.isEmpty(dimensionTypes))
        {
            return SUBTYPE_DIMTYPES;
        }
        else if (!Util.isEmpty(values))
        {
            return SUBTYPE_VALUES;
        }
        else
        {
            return SUBTYPE_DEFAULT;
        }
    }

    public boolean isArray()
    {
        return isArray;
    }

    public void setArray(boolean isArray)
    {
        this.isArray=isArray;
    }

    public boolean isQuoted()
    {
        return isQuoted;
    }

    public void setQuoted(boolean isQuoted)
    {
        this.isQuoted=isQuoted;
    }

    public String getEnclosingText()
    {
        return enclosingText;
    }

    public void setEnclosingText(String enclosingText)
    {
        this.enclosingText=enclosingText;
    }
}
