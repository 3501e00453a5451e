/*
 * Adapts one node of the markup tree (a markup, entity or hyperlink) to a five-column table row:
 * icon and label, author, modification date, page and layer name, with the last four filled only
 * for entities. Icons, labels, the date format and the current sort column and order are all read
 * from the owning tree through its static helpers, so rows keep no display state of their own. The
 * le comparison orders rows by the tree's sort column and direction. The enabled flag turns off
 * entity rows on a hidden layer or markup, and the highlighted flag marks the bean's active
 * markup.
 */
package com.melsanor.mrkaction;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.tree.CTableTreeObject;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.util.Orderable;

import java.lang.reflect.Array;
import java.util.Date;

class MarkupTreeRow implements CTableTreeObject, Orderable
{
    private Object value;
    private final MrkActionMarkupTree tree;

    public MarkupTreeRow(MrkActionMarkupTree tree, Object value)
    {
        this.tree = tree;
        this.value = null;

        setValue(value);
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Object getValue()
    {
        return this.value;
    }

    /** The label shown for the row (column 0, which may pair it with an icon). */
    public String getName()
    {
        // Column 0 is either the plain label or an {icon, label} pair; element 1 of the pair is
        // the label.
        Object label = getValueAt(0);
        return (String) ((label instanceof Object[]) ? ((Object[]) label)[1] : label);
    }

    public Object getValueAt(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
            {
                Object tempValue = null;
                // A missing or empty icon key falls back to ENTITIES_UDE, which also drives the
                // label lookup below.
                String iconKey = MrkActionMarkupTree.getEntityIconKeyOf(tree, this.value);

                if (iconKey == null || iconKey.length() == 0)
                {
                    iconKey = "ENTITIES_UDE";
                }

                String iconLabel = "";

                if (this.value instanceof Hyperlink)
                {
                    iconLabel = ((Hyperlink)this.value).getLinkName();
                }
                else if (this.value instanceof MarkupEntity)
                {
                    iconLabel = ((MarkupEntity)this.value).getDisplayName();
                }
                else if (this.value instanceof Markup)
                {
                    iconLabel = ((Markup)this.value).getName();
                }

                // Label order: the node's own name, then the tree's label-table entry for the icon
                // key, then an empty string, so the label is never null.
                if (iconLabel == null || iconLabel.length() == 0)
                {
                    iconLabel = (String) MrkActionMarkupTree.getLabelTable(tree).get(iconKey);
                }

                if (iconLabel == null)
                {
                    iconLabel = "";
                }

                CIcon icon = (CIcon) MrkActionMarkupTree.getIconTable(tree).get(iconKey);

                // With no icon for the key, the cell is just the label string.
                if (icon != null)
                {
                    tempValue = new Object[] { icon, iconLabel };
                }
                else
                {
                    tempValue = iconLabel;
                }

                return tempValue;
            }
            case 1:
            {
                // For a non-entity, each case falls through to the next one, whose entity check
                // also fails, so columns 1 to 4 give null.
                if (this.value instanceof MarkupEntity)
                {
                    MarkupEntity entity = (MarkupEntity)this.value;
                    String authorName = entity.getAuthorName();

                    if (authorName == null)
                    {
                        authorName = "";
                    }

                    return authorName;
                }
            }
            case 2:
            {
                if (this.value instanceof MarkupEntity)
                {
                    MarkupEntity entity = (MarkupEntity)this.value;
                    // The stored modification date is a millisecond count, wrapped in a Date for
                    // the tree's shared format.
                    Date date = new Date(entity.getModificationDate());

                    return MrkActionMarkupTree.getDateFormat().format(date);
                }
            }
            case 3:
            {
                if (this.value instanceof MarkupEntity)
                {
                    MarkupEntity entity = (MarkupEntity)this.value;

                    return Integer.toString(entity.getPage());
                }
            }
            case 4:
            {
                if (this.value instanceof MarkupEntity)
                {
                    MarkupEntity entity = (MarkupEntity)this.value;
                    String layerName = "";
                    if (entity.getMarkupLayer() != null)
                    {
                        layerName = entity.getMarkupLayer().getName();
                    }

                    return layerName;
                }
            }
        }
        return null;
    }

    /**
     * Cells are read-only, so writes are ignored.
     */
    public void setValueAt(Object value, int columnIndex)
    {
    }

    public boolean isCellEditable(int columnIndex)
    {
        return false;
    }

    public int getColumnCount()
    {
        return 5;
    }

    /**
     * Dates and pages compare numerically; every other column compares its cell text
     * case-insensitively, with column 0 unwrapped from its icon pair first. Sort order 1 returns
     * the plain less-or-equal; any other order reverses it but keeps ties true. Example: pages 3
     * and 7 give valueLe true, so order 1 returns true and the other order false, while pages 4
     * and 4 return true either way. Values that cannot be compared give false for order 1 and true
     * otherwise.
     */
    public boolean le(Orderable other)
    {
        if (other instanceof MarkupTreeRow)
        {
            MarkupTreeRow row = (MarkupTreeRow)other;
            boolean valueLe = false;
            boolean equal = false;

            if (MrkActionMarkupTree.getSortColumnValue(tree) == 2)
            {
                Object value1 = this.getValue();
                Object value2 = row.getValue();

                if (value1 instanceof MarkupEntity && value2 instanceof MarkupEntity)
                {
                    MarkupEntity entity1 = (MarkupEntity)value1;
                    MarkupEntity entity2 = (MarkupEntity)value2;
                    long date1 = entity1.getModificationDate();
                    long date2 = entity2.getModificationDate();
                    equal = (date1 == date2);
                    valueLe = date1 <= date2;
                }
            }
            else if (MrkActionMarkupTree.getSortColumnValue(tree) == 3)
            {
                Object value1 = this.getValue();
                Object value2 = row.getValue();

                if (value1 instanceof MarkupEntity && value2 instanceof MarkupEntity)
                {
                    MarkupEntity entity1 = (MarkupEntity)value1;
                    MarkupEntity entity2 = (MarkupEntity)value2;
                    int page1 = entity1.getPage();
                    int page2 = entity2.getPage();
                    equal = (page1 == page2);
                    valueLe = page1 <= page2;
                }
            }
            else
            {

                Object tempValue0 = this.getValueAt(MrkActionMarkupTree.getSortColumnValue(tree));
                Object tempValue1 = row.getValueAt(MrkActionMarkupTree.getSortColumnValue(tree));

                if (MrkActionMarkupTree.getSortColumnValue(tree) == 0)
                {
                    if (tempValue0 instanceof Object[] && Array.getLength(tempValue0) > 1)
                    {
                        tempValue0 = Array.get(tempValue0, 1);
                    }

                    if (tempValue1 instanceof Object[] && Array.getLength(tempValue1) > 1)
                    {
                        tempValue1 = Array.get(tempValue1, 1);
                    }
                }

                if (tempValue0 instanceof String && tempValue1 instanceof String)
                {
                    String first = (String)tempValue0;
                    String second = (String)tempValue1;
                    String value1 = first.toLowerCase();
                    String value2 = second.toLowerCase();
                    equal = value1.equals(value2);
                    valueLe = value1.compareTo(value2) <= 0;
                }
            }

            if (MrkActionMarkupTree.getSortOrderValue(tree) == 1)
            {
                return valueLe;
            }

            if (equal)
            {
                return true;
            }

            return !valueLe;
        }

        return false;
    }

    public boolean isRowEnabled()
    {
        boolean enabled = true;
        // Only entity rows can be disabled; an entity row is enabled only when both its layer and
        // that layer's markup are visible.
        if (this.value instanceof MarkupEntity)
        {
            MarkupEntity entity = (MarkupEntity) value;
            MarkupLayer layer = entity.getMarkupLayer();
            Markup markup = layer.getMarkup();
            enabled =(layer.isVisible() && markup.isVisible());
        }
        return enabled;
    }

    public boolean isRowHighlighted()
    {
        boolean isHighlighted = false;
        if (this.value instanceof Markup)
        {
            Markup markup = (Markup) value;

            // Identity comparison: only the row holding the bean's current active markup is
            // highlighted.
            if (this.tree.getMarkupBean() != null && markup == this.tree.getMarkupBean().getActiveMarkup())
            {
                isHighlighted = true;
            }
        }
        return isHighlighted;
    }
}
