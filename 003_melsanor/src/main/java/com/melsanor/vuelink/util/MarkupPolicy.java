package com.melsanor.vuelink.util;

import com.melsanor.vuelink.property.Property;

import java.io.Serializable;

/**
 * Holds a list of actions and whether they are allowed or disallowed.
 * Each action has a default enabled/disabled value and an optional condition;
 * when the condition holds for the stored markup properties, the default
 * value is reversed.
 * The publicly accessible isActionAllowed methods query the actions.  If the
 * requested action cannot be found, the given default (true if none is given)
 * is returned.
 */
public class MarkupPolicy implements Serializable
{
    /**
     * The UID is fixed because instances are serialized. Changing it stops previously serialized
     * policies from deserializing.
     */
    static final long serialVersionUID = -4292924044462394469L;

    /**
     * These names are matched against Action.getName with case-sensitive equals.
     */
    public static final String SAVENEWMARKUP = "SaveNewMarkup";
    public static final String SAVEEXISTINGMARKUP = "SaveExistingMarkup";
    public static final String EDITMARKUP = "EditMarkup";
    public static final String DELETEMARKUP = "DeleteMarkup";
    public static final String OPENMARKUP = "OpenMarkup";
    public static final String AUTOOPENMARKUP = "AutoOpenMarkup";
    public static final String FILTERATTRFROMGUI = "FilterAttrFromGUI";

    private Action[] m_actions;
    private Property m_markupProps;
    
    /**
     * Constucts an a MarkupPolicy object with the given input.  The give set of actions and
     * markup properties are used to determine whether or not an action is allowed.
     */
    public MarkupPolicy(Action[] actions, Property markupProps)
    {
        // The action array and the properties are kept by reference.
        m_actions = actions;
        m_markupProps = markupProps;
    }

    /**
     * Returns true if the MarkupPolicy contains an Action with the given name.
     */
    public boolean containsAction(String name)
    {
        return getAction(name) != null;
    }
    
    /**
     * Returns an empty MarkupPolicy object; an empty policy object simply returns
     * the given default value on all queries.
     */
    public static final MarkupPolicy createEmptyPolicy()
    {
        // With no actions every query falls back to its default, so the null properties are never
        // evaluated.
        return new MarkupPolicy(new Action[0], null);
    }
    
    /**
     * Return whether or not the action referenced by the given name is allowed.
     * This method defaults to true if we can not find the requested action.
     */
    public boolean isActionAllowed(String name, String markupDocName)
    {
        return isActionAllowed(name, markupDocName, true);
    }

    /**
     * This method performs evalution of a requested action.  The method returns
     * the evaluation if it can be made; otherwise it returns the user provided
     * default.
     */
    public boolean isActionAllowed(String name, String markupDocName, boolean defAllow)
    {
        boolean isAllowed;
        // A null action array or name skips the lookup. getAction itself needs a non-null array
        // with no null entries and non-null action names.
        if (m_actions == null || name == null) 
        {
            isAllowed = defAllow;
        }
        else
        {
            // When names are duplicated, the first action in array order wins.
            Action action = getAction(name);
            if (action != null)
            {
                isAllowed = action.isActionAllowed(m_markupProps, markupDocName);
            }
            else
            {
                isAllowed = defAllow;
            }
        }
        return isAllowed;
    }

    /**
     * Returns an action in the MarkupPolicy object based on the given name,
     * or null if an action with the given name cannot be found.
     */
    private Action getAction(String name)
    {
        Action action = null;

        //  Look for an action by name; this is slow since it is a sequential
        //  search.
        for (int i = 0; i < m_actions.length; i++)
        {
            if (m_actions[i].getName().equals(name))
            {
                action = m_actions[i];
                break;
            }
        }
        
        return action;
    }

    /**
     * Producs a string represntation of a MarkupPolicy object.  The actions
     * and properties are displayed in a hierarchy format.
     * 
     * @return
     *          A string representation of a MarkupPolicy
     */
    @Override
    public String toString()
    {
        // This needs a non-null action array. Null properties print as "null".
        String str = "Actions" + "\n";
            
        for (int i = 0; i < m_actions.length; i++)
            str += m_actions[i].toString("\t") + "\n";
        
        return str + m_markupProps;
    }
    
    /**
     * A logical condition evaluated against the markup properties.
     */
    public static class Condition  implements Serializable
    {
        static final long serialVersionUID = -5553050132716128577L;

        //  Constants to define and/not/or
        //  conditional logic
        public static final int AND = 0;
        public static final int NOT = 1;
        public static final int OR = 2;
        public static final int ANYMARKUPFILECONDITION = 3;
        public static final int MARKUPFILECONDITION = 4;
        
        /**
         * type holds one of the codes above and is serialized as its number, so renumbering the
         * codes changes the meaning of stored conditions. Any other value evaluates to false.
         */
        private int                 type;
        private String              testProperty;
        private String              requiredValue;
        private Condition[]         children;

        /**
         * Constucts a Condition object with the given input.
         * 
         * @param type
         *          defines the logical test to apply
         * @param testProperty
         *          the property to test for
         * @param requiredValue
         *          the required value of the test property
         * @param children
         *          any child conditions
         */
        public Condition(int type, String testProperty, String requiredValue, Condition[] children)
        {
            this.type = type;
            this.testProperty = testProperty;
            this.requiredValue = requiredValue;
            this.children = children;
        }
        
        /**
         * Evalutes the condition based on how it is defined as compared with the
         * given property.
         * 
         * @param markupProps
         *          the properties to validate in the condition
         * @param currentMarkup
         *          the current opened markup
         * @return
         *          whether the condition holds
         */
        private boolean evaluate(Property markupProps, String currentMarkup)
        {
            // Every branch starts from false, so an unknown type or a missing child list evaluates
            // to false.
            boolean isValid = false;
            final Property[] children;
            switch (type)
            {
                case AND:
                    // An AND with no children is false, not vacuously true.
                    if (this.children != null && this.children.length > 0)
                    {
                        isValid = true;
                        
                        for (int i = 0; i < this.children.length; i++)
                        {
                            if (!this.children[i].evaluate(markupProps, currentMarkup))
                            {
                                isValid = false;
                                break;
                            }
                        }
                    }
                    break;
                case NOT:
                    // Only the first child is negated and any further children are ignored. A NOT
                    // with no children is false.
                    if (this.children != null && this.children.length > 0)
                    {
                        isValid = !this.children[0].evaluate(markupProps, currentMarkup);
                    }
                    break;
                case OR:
                    if (this.children != null && this.children.length > 0)
                    {
                        
                        for (int i = 0; i < this.children.length; i++)
                        {
                            if (this.children[i].evaluate(markupProps, currentMarkup))
                            {
                                isValid = true;
                                break;
                            }
                        }
                    }
                    break;
                case ANYMARKUPFILECONDITION:
                    // This branch needs non-null markupProps, unlike MARKUPFILECONDITION, which
                    // gets false for null through getMarkup. It holds as soon as one child markup
                    // has testProperty equal to requiredValue, compared untrimmed.
                    children = markupProps.getChildren();
                    
                    if (children != null)
                    {
                        for (int i = 0; i < children.length; i++)
                        {
                            String value = getPropertyValue(children[i], this.testProperty);

                            if (value != null && value.equals(this.requiredValue))
                            {
                                isValid = true;
                                break;
                            }
                        }
                    }
                    break;
                case MARKUPFILECONDITION:
                    // The value is trimmed here but not in the ANY case, so " yes " matches
                    // requiredValue "yes" only here. A blank value is false even against an empty
                    // requiredValue.
                    String value = getMarkupFileProperty(markupProps, currentMarkup, this.testProperty);
                    
                    if (value != null)
                    {
                        value = value.trim();
                        if (!value.equals(""))
                            isValid = value.equals(this.requiredValue);
                    }
                    break;
                default:
                    break;
            }
            return isValid;
        }
        
        /**
         * Returns the value of a markup document's property based on the given
         * markup document name and property.
         * 
         * @param markupProps
         *          the properties to validate in the condition
         * @param currentMarkup
         *          the current opened markup
         * @param property
         *          the property to get the value of
         * @return
         *          if the property can be found, the values of the property;
         *          otherwise null
         */
        private static String getMarkupFileProperty(Property markupProps, String currentMarkup, String property)
        {
            String value = null;
            
            Property markup = getMarkup(markupProps, currentMarkup);
            
            if (markup != null)
                value = getPropertyValue(markup, property);
            
            return value;
        }
        
        /**
         * Get the composite for the given property and its markup name.
         * 
         * @param markupProps
         *          the properties to validate in the condition
         * @param currentMarkup
         *          the current opened markup
         * @return
         *          if the given markup name can be matched up, then the composite
         *          property for the markup;  otherwise null.
         */
        private static Property getMarkup(Property markupProps, String currentMarkup)
        {
            if (markupProps == null)
                return null;
            
            final Property[] children = markupProps.getChildren();
            if (children == null)
                return null;
            
            Property markup = null;
            for (int i =0; i < children.length; i++)
            {
                // Markups are matched by their CSI_DocName property and the first match wins.
                // currentMarkup must be non-null once any child has that property.
                String value = getPropertyValue(children[i], "CSI_DocName");
                
                if (value != null && currentMarkup.equals(value))
                {
                    markup = children[i];
                    break;
                }
            }
            
            return markup;
        }
        
        /**
         * Get the property value from the given property
         * 
         * @param property
         *          property to get the value from
         * @param pname
         *          name of the value to get
         * @return
         *          value of the property, or null if it cannot be found
         */
        private static String getPropertyValue(Property property, String pname)
        {
            String value = null;
            
            try
            {
                value = property.getSinglePropertyValue(pname);
            }
            catch (IllegalArgumentException argEx)
            {
                //   Argument will throw exception if it cannot find the property in the
                //   collection of properties.
            }

            return value;
        }
        
        /**
         * Returns the string version of a Condition type.
         * 
         * @param type
         *          the type of condition
         * @return
         *          string equivalent of the condition type
         */
        private String getTypeString(int type)
        {
            switch (type)
            {
                case AND:
                    return "And";
                case NOT:
                    return "Not";
                case OR:
                    return "Or";
                case ANYMARKUPFILECONDITION:
                    return "AnyMarkupFileCondition";
                case MARKUPFILECONDITION:
                    return "MarkupFileCondition";
                default:
                    return "";
            }
        }
        
        /**
         * Producs a string represntation of a Condition object by calling
         * the hierarchial version.
         * 
         * @return
         *          A string representation of a Condition object
         */
        @Override
        public String toString()
        {
            return toString("");
        }
    
        /**
         * Producs a string represntation of a Condition object.  The properties
         * are displayed in a hierarchy format.
         * 
         * @return
         *          A string representation of a Condition object
         */
        private String toString(String level)
        {
            String str = "";
            
            // Each nesting level adds one tab before its own lines and before those of its
            // children.
            level += "\t";
            str += level + "condition type: " + getTypeString(type) + "\n";
            str += level + "testProperty: " + testProperty + "\n";
            str += level + "requiredValue: " + requiredValue + "\n";
            str += level + "childCondition" + "\n";

            if (children != null)
            {
                for (int i = 0; i < children.length; i++)
                    str += children[i].toString(level) + "\n";
            }
            return str;
        }
    }

    /**
     * Stores the name, condition, and whether or not an action is allowed.
     */
    public static class Action implements Serializable
    {
        static final long serialVersionUID = 6548134236308746545L;

        public static final String TRUE = "true";
        public static final String FALSE = "false";
        
        private String      name;
        private String      defValue;
        private Condition   exCondition;
        
        /**
         * Constucts an Action object with the given input.
         * 
         * @param name
         *          the name of the action
         * @param defValue
         *          the default action enabled/disabled value "true or false"
         * @param exCondition
         *          the condition to evaluate to revers the default action
         *          enabled/disabled value
         */
        public Action(String name, String defValue, Condition exCondition)
        {
            this.name = name;
            this.defValue = defValue;
            this.exCondition = exCondition;
        }
        
        /**
         * Returns whether or not the given action is allowed based on the
         * given property.  This is determined by testing the evaluation of
         * the condition and taking the default value to get the appropriate
         * result.  If there is no condition, then the default value is returned.
         * 
         * @param markupProps
         *          the properties to validate in the condition
         * @param currentMarkup
         *          the current opened markup
         * @return
         *          the appropriate evaluation
         */
        private boolean isActionAllowed(Property markupProps, String currentMarkup)
        {
            // Only the exact string "true" gives an allowed default. "TRUE" or any other value
            // means disallowed, and a null defValue throws.
            boolean isAllowed = defValue.equals(Action.TRUE);
            
            if (exCondition == null)
                return isAllowed;
            
            // A holding condition inverts the default: defValue "false" with a true condition
            // allows the action.
            if (exCondition.evaluate(markupProps, currentMarkup))
                isAllowed = !isAllowed;
                
            return isAllowed;
        }
        
        /**
         * Returns the action name.
         * 
         * @return
         *          the name of the action
         */
        public String getName()
        {
            return name;
        }
        
        /**
         * Producs a string represntation of a MarkupPolicyAction object by calling
         * the hierarchial version.
         * 
         * @return
         *          A string representation of a MarkupPolicyAction object
         */
        @Override
        public String toString()
        {
            return toString("");
        }
    
        /**
         * Producs a string represntation of a MarkupPolicyAction object.  The properties
         * are displayed in a hierarchy format.
         * 
         * @return
         *          A string representation of a MarkupPolicyAction object
         */
        private String toString(String level)
        {
            String str = level + "Action" + "\n";
            
            level += "\t";
            str += level + "name: " + name + "\n";
            str += level + "defValue: " + defValue + "\n";
            str += level + "condition" + "\n";

            if (exCondition != null)
                str += exCondition.toString(level);
            
            return str;
        }
    }
}
