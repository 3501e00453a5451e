/*
 * Decides whether a named markup action is permitted for a given markup URL. The policy holds an
 * array of actions and a property tree describing markup files. isActionAllowed finds the first
 * action with the requested name, and that action takes its default value and inverts it when its
 * exception condition matches. Conditions form a tree: AND, OR and NOT combine child conditions,
 * and two leaf types test property values on the children of the markup property tree. When the
 * action array or the action name is null, or no action has that name, the caller's default rule
 * is returned.
 */
package com.melsanor.core;

import java.io.Serializable;

/** MarkupPolicy class */

public class MarkupPolicy implements Serializable {

	static final long serialVersionUID = -4292924044462394469L;
	public static final String SAVENEWMARKUP = "SaveNewMarkup";
	public static final String SAVEEXISTINGMARKUP = "SaveExistingMarkup";
	public static final String EDITMARKUP = "EditMarkup";
	public static final String DELETEMARKUP = "DeleteMarkup";
	public static final String OPENMARKUP = "OpenMarkup";
	public static final String AUTOOPENMARKUP = "AutoOpenMarkup";
	public static final String FILTERATTRFROMGUI = "FilterAttrFromGUI";




	private Action[] m_actions = null;
	private Property m_markupProps = null;

	/**
	 * Both references are stored as given, not copied. A null action array makes isActionAllowed
	 * fall back to its default rule.
	 */
	public MarkupPolicy(Action[] Actions, Property markupProp)
	{
		m_actions = Actions;
		m_markupProps = markupProp;
	}

  public boolean containsAction( String action )
  {
    return findAction( action ) != null;
  }

	/**
	 * Has no actions, so isActionAllowed(action, url) returns true for every action and the
	 * three-argument form returns its defaultRule.
	 */
	public static final MarkupPolicy createEmptyPolicy()
	{
		return new MarkupPolicy(new Action[]{}, null);
	}

	public boolean isActionAllowed(String action, String url)
	{
		return isActionAllowed( action, url, true );
	}

	/**
	 * Example: with an action "EditMarkup" whose default value is "true" and whose exception
	 * condition matches url, the result is false. A name with no action returns defaultRule
	 * unchanged.
	 */
	public boolean isActionAllowed(String action, String url, boolean defaultRule )
	{
		boolean rc = defaultRule;
		
		if (m_actions != null && action != null) {
			
			Action act = findAction( action );

      rc = (  act != null ?
				 act.evaluate(m_markupProps, url) : // rule found -> evaluate
					defaultRule                       // rule not found -> default return value
				 );
		}
		
		return rc;
	}

  /**
   * Linear scan in which the first action whose name equals the argument wins, so later actions
   * with the same name are never consulted. Returns null when nothing matches.
   */
  private Action findAction( String name )
  {
    Action act = null;
    
    for (int i=0; i<m_actions.length; i++) {
      if (m_actions[i].getName().equals(name)) {
        act = m_actions[i];
        break;
      }
    }

    return act;
  }

	@Override
	public String toString()
	{
		String rc = "Actions\n";

		for (int i=0; i< m_actions.length; i++) {
			rc += m_actions[i].describe("\t") + "\n";
		}

		rc += m_markupProps;

		return rc;

	}

	public static class Condition implements Serializable {

		static final long serialVersionUID = -5553050132716128577L;
		public static final int AND = 0;
		public static final int NOT = 1;
		public static final int OR = 2;
		public static final int ANYMARKUPFILECONDITION = 3;
		public static final int MARKUPFILECONDITION = 4;

		private int type;
		private String testProperty;
		private String requiredValue;
		private Condition[] children;

		public Condition(int type,
					String testProperty,
					String requiredValue,
					Condition[] children)
		{
			this.type = type;
			this.testProperty = testProperty;
			this.requiredValue = requiredValue;
			this.children = children;

		}

		/**
		 * An AND, OR or NOT with no children yields false, so an empty AND is not true. NOT looks
		 * only at its first child. An unknown type also yields false.
		 */
		private boolean matches(Property markupProps, String url) {

			boolean rc = false;

			switch (type) {
			case AND:

				if (children != null && children.length > 0)  {
					rc = true;

					for (int i=0; i<children.length; i++) {
						if (!children[i].matches(markupProps, url)) {
							rc = false;
							break;
						}
					}
				}
				break;

			case NOT:

				if (children != null && children.length > 0)  {

					rc = !children[0].matches(markupProps, url);
				}
				break;

			case OR:

				if (children != null && children.length > 0)  {

					for (int i=0; i<children.length; i++) {
						if (children[i].matches(markupProps, url)) {
							rc = true;
							break;
						}
					}
				}
				break;

			case ANYMARKUPFILECONDITION:

			{
				// The url is ignored here. The condition is true as soon as any child of the
				// markup tree has testProperty equal to requiredValue.
				Property[] markupProperties = markupProps != null ? markupProps.getChildren() : null;
				if (markupProperties != null) {
					for (int i=0; i<markupProperties.length; i++) {
						String val = getSinglePropertyValueOrNull(markupProperties[i], testProperty);

						if (val != null && val.equals(requiredValue)) {
								rc = true;
								break;
						}
					}
				}

			}
				break;

			case MARKUPFILECONDITION:
			{
				// The value is trimmed but requiredValue is not, so a stored " yes " matches
				// "yes". A missing or blank value gives false.
				String val = getChildValue(markupProps, url, testProperty);

				if (val != null) {
					val = val.trim();
					if (!val.equals("")) {
						rc = val.equals(requiredValue);
					}
				}
			}
				break;

			default:
				break;
			}

			return rc;

		}

		private static String getChildValue(Property markupProp, String url, String property) 
		{
			String val = null;
			Property markupFile = findChildByDocName(markupProp, url);

			if (markupFile != null) {
				val = getSinglePropertyValueOrNull(markupFile, property);
			}

			return val;
		}

		/**
		 * Picks the first child whose CSI_DocName equals url exactly (case-sensitive). If
		 * markupProps or its children are null, the result is null and the condition does not
		 * match.
		 */
		private static Property findChildByDocName(Property markupProps, String url)
		{
			Property markupFile = null;

			if (markupProps == null) {
				return null;
			}

			Property[] children = markupProps.getChildren();

			if (children == null) {
				return null;
			}

			for (int i=0; i<children.length; i++) {
				String docName = getSinglePropertyValueOrNull( children[i], "CSI_DocName" );
				if (docName != null && url.equals(docName)) {
					markupFile = children[i];
					break;
				}
			}

			return markupFile;
		}

		/**
		 * An IllegalArgumentException from the lookup becomes null, so a failed lookup counts as
		 * no value and does not abort evaluation of the condition tree.
		 */
		private static String getSinglePropertyValueOrNull( Property prop, String name )
		{
			String rc = null;
			try {
				rc = prop.getSinglePropertyValue(name);
			}
			catch (IllegalArgumentException ex) {
				// One of the properties were not found
			}
			return rc;
		}
		
		private String typeName(int _type)
		{
			switch (_type) {
			case AND: return "And";
			case NOT: return "Not";
			case OR: return "Or";
			case ANYMARKUPFILECONDITION: return "AnyMarkupFileCondition";
			case MARKUPFILECONDITION: return "MarkupFileCondition";
			default:
				break;
			}

			return "";
		}

		@Override
		public String toString()
		{
			return describe("");
		}

		/**
		 * Each nesting level adds one tab to the prefix, so child conditions print indented under
		 * their parent.
		 */
		private String describe(String prefix)
		{
			String rc = "";

			String pref = prefix + "\t";

			rc += pref + "condition type: " + typeName(type) + "\n";
			rc += pref + "testProperty: " + testProperty + "\n";
			rc += pref + "requiredValue: " + requiredValue + "\n";
			rc += pref + "childCondition" + "\n";

			if (children != null) {
				for(int i=0; i<children.length; i++) {
					rc += children[i].describe(pref) + "\n";
				}
			}

			return rc;
		}

	}

	public static class Action implements Serializable {

		static final long serialVersionUID = 6548134236308746545L;
		public static final String TRUE = "true";
		public static final String FALSE = "false";

		private String name;
		private String defValue;
		private Condition exCondition;

		public Action(String name, String defValue, Condition exCondition)
		{
			this.name = name;
			this.defValue = defValue;
			this.exCondition = exCondition;
		}

		/**
		 * Only the exact, case-sensitive string "true" gives a true default, and any other
		 * defValue gives false. A matching exception condition inverts the default: "false" plus a
		 * match returns true.
		 */
		private boolean evaluate(Property markupProps, String url)
		{
			boolean rc = defValue.equals(TRUE);

			if (exCondition == null) {
				return rc;
			} else if (exCondition.matches(markupProps, url)) {
				rc = !rc;
			}

			return rc;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return describe("");
		}

		private String describe(String prefix)
		{
			String rc = prefix + "Action" + "\n";
			String pref = prefix + "\t";

			rc += pref + "name: " + name + "\n";
			rc += pref + "defValue: " + defValue + "\n";
			rc += pref + "condition" + "\n";
			// Actions without an exception condition print an empty condition section.
			rc += exCondition != null ? exCondition.describe(pref) : "";

			return rc;
		}
	}

}
