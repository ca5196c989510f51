/*
 * Colours each cell of a DOMTree. Disabled elements and anything under a disabled ancestor are
 * grey, and text cells are brown. The selection background differs between element and text cells.
 */
package taltalin;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class DOMTreeCellRenderer extends DefaultTreeCellRenderer 
{
	private final DOMTree domTree;

	
	DOMTreeCellRenderer(DOMTree domTree) 
	{
	    this.domTree = domTree;
	}

	// Surcharge de la methode initiale pour mettre en forme le texte du renderer
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
		boolean expanded, boolean leaf, int row,boolean hasFocus) 
	{
	    DefaultMutableTreeNode myNode = (DefaultMutableTreeNode)value;	    
		// Called first because the base renderer resets the foreground for each cell; the colours
		// set below then override it.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
	    if (value.toString() != null)
	 	if( value.toString().length() > 0 )
		{
			if (domTree.isElement(value.toString()))
			{
		 		if(value.toString().indexOf("activer=\"faux\"")!=-1)
		 		{
		 			setForeground(new Color(155, 155, 155));
		 		}
		 	}
		 	else
		 	{
		 		setForeground(new Color(175, 138, 113));
		 	}

		 	// Applied after the element/text choice, so a text cell under a disabled element is
		 	// grey, not brown.
		 	if (domTree.haveDesacParent(myNode))
		 		setForeground(new Color(155, 155, 155));	

		 	//couleur au moment de la selection 
		 	if (!domTree.isElement(value.toString()))
		 		setBackgroundSelectionColor(new Color(215, 243, 220));
		 		
		 	else
		 		setBackgroundSelectionColor(new Color(215, 227, 243));
		}
	    return this;
    }
} /* fin de classe DOMTreeCellRenderer */
