/*
 * Maintains a Swing tree whose root is named after the computer and whose children stand for
 * Kubiks, and reports selections to the owning MainFrame. The constructor picks icon paths by
 * operating system, then initTree builds the renderer, model and listener. addKubik, updateTree,
 * changeText and updateLanguage edit the root's children or their Kubiks, then reload the shared
 * model and set it on the tree again. Selecting the root, or a leaf without a Kubik, shows the
 * root panel. Selecting a Kubik leaf shows its panel and stores it in latestKubikSelected, which
 * getCurrentKubik and changeText read.
 */
package cyvatix;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class myTree implements TreeSelectionListener
{
	MainFrame parent ;
	
	JTree tree ;
	DefaultMutableTreeNode ordi ;
	DefaultTreeModel model ;
	DefaultTreeCellRenderer renderer ;
	String rootImg = "" ;
	String leafImg = "" ;
	
    /**
     * Set only in valueChanged when a Kubik leaf is selected, and null until then; changeText
     * dereferences it without a check.
     */
    Kubik latestKubikSelected ;
	String computerNode ;
	/**
	 * Prefix for placeholder labels built in updateTree, giving "Kubik0", "Kubik1" and so on.
	 */
	String kubikNode ;
	
	// -------------------------------------------------------------------- 
	//  myTree Constructor
	// -------------------------------------------------------------------- 
	public myTree( MainFrame parent , JTree tree , String computerName )
	{
		this.parent = parent ;
		this.tree = tree ;
		
		computerNode = computerName ;
		kubikNode = "Kubik" ;
		
		// Any OS name other than exactly "Mac OS X" falls through to the generic images.
		if ( Variables.operatingSystem.equals("Mac OS X") )
		{
			rootImg = "/cyvatix/images/display_mac.png" ;
			leafImg = "/cyvatix/images/kubik_mac.png" ;
		}
		else
		{
			rootImg = "/cyvatix/images/display.png" ;
			leafImg = "/cyvatix/images/kubik.png" ;
		}
		
		initTree() ;
	}
	
	// -------------------------------------------------------------------- 
	//  Initialize myTree object with default root
	// -------------------------------------------------------------------- 
	public void initTree()
	{
		ordi = new DefaultMutableTreeNode( computerNode ) ;
		
		ImageIcon rootIcon = new ImageIcon( getClass().getResource( rootImg ) , "" ) ;
		
		renderer = new DefaultTreeCellRenderer() ;
		renderer.setOpenIcon( rootIcon );
       	renderer.setClosedIcon( rootIcon );
       	// The root image also serves as the leaf icon at first, because a root without children is
       	// drawn as a leaf.
       	renderer.setLeafIcon( rootIcon );
       	tree.setCellRenderer( renderer );
       	
       	model = new DefaultTreeModel( ordi ) ;
       	tree.setModel( model ) ;
		
		tree.setEditable(false) ;
		tree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION ) ;
		tree.setShowsRootHandles( true ) ;
		tree.addTreeSelectionListener( this ) ;
		// The listener is registered before row 0 is selected, so this selection already triggers
		// valueChanged and shows the root panel.
		tree.setSelectionRow( 0 ) ;
	}
	
	// -------------------------------------------------------------------- 
	//  Add new Kubik to the tree
	// -------------------------------------------------------------------- 
	public void addKubik( byte[] params , String description )
	{
		// One leaf icon is shared by every leaf, so this switches all leaves to the Kubik image at
		// once.
		renderer.setLeafIcon( new ImageIcon( getClass().getResource( leafImg ) , "" ) ) ;
		tree.setCellRenderer( renderer ) ;
		DefaultMutableTreeNode kubik = new DefaultMutableTreeNode( new Kubik( params , description ) ) ;
		
		ordi.add( kubik ) ;
		
		model.reload( ordi ) ;
		tree.setModel( model ) ;
	}
	
	// -------------------------------------------------------------------- 
	//  Update tree from Kubik list
	// -------------------------------------------------------------------- 
	public void updateTree( int nbKubik )
	{
		// Rows are captured before the children are rebuilt and restored afterwards by position,
		// so the selection follows the row index, not the node.
		int[] selNode = tree.getSelectionRows() ;

		ordi.removeAllChildren() ;
		
		if ( nbKubik > 0 )
		{
			for( int i = 0 ; i < nbKubik ; ++i )
			{	
				// These nodes hold plain strings, not Kubik objects, so selecting one takes the
				// ClassCastException path in valueChanged and shows the root panel.
				DefaultMutableTreeNode kubik = new DefaultMutableTreeNode( kubikNode + i ) ;
			
				ordi.insert( kubik , i ) ;
			}
		}
		
		tree.setCellRenderer( renderer ) ;
		model.reload( ordi ) ;
		tree.setModel( model ) ;
		
		if( selNode != null )
		{
			tree.setSelectionRows( selNode ) ;
		}
	}
	
	// --------------------------------------------------------------------   
	//  Return the current selected Kubik  
	// -------------------------------------------------------------------- 
	public Kubik getCurrentKubik()
	{
		return latestKubikSelected ;
	}
	
	// --------------------------------------------------------------------   
	//  Set the current selected Kubik  
	// -------------------------------------------------------------------- 
	public void setCurrentKubik( int index )
	{
		// Row 0 is the root, so Kubik index i is row i+1; for example, index 0 selects row 1.
		tree.setSelectionRow( index + 1 ) ;
	}
	
	public void updateUI()
	{
		tree.updateUI() ;
		System.err.println("UPDATE UI") ;
	}
	// -------------------------------------------------------------------- 
	//  Return the number of Kubik on the tree
	// -------------------------------------------------------------------- 
	public int getKubikCount()
	{
		// Counts every child of the root, including placeholder string nodes added by updateTree.
		return ordi.getChildCount() ;
	}
	
	// -------------------------------------------------------------------- 
	//  Change the current Kubik text
	// -------------------------------------------------------------------- 
	public void changeText( String newText )
	{
		latestKubikSelected.setText( newText ) ;
	
		model.reload( ordi ) ;
		tree.setModel( model ) ;
	}
	
	// ------------------------------------------------------------------- 
	//  If tree element is changed... 
	//
	//	This function is called by the JTree itself , when there is a 
	//  selection change ( on element ) in  the tree 
	// -------------------------------------------------------------------
	public void valueChanged( TreeSelectionEvent e )
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();

		if ( node == null ) return ;
		
		// A root with no children is also a leaf, so both branches run and rootPanelSelected is
		// called twice.
		if ( node.isRoot() )
		{
			parent.rootPanelSelected() ;
		}
			
		if ( node.isLeaf() )
		{		
			try
			{
				// This cast only tests the type; a failure means the leaf is a placeholder without
				// a Kubik.
				Kubik kubik = (Kubik)node.getUserObject() ;
			}
			catch ( ClassCastException exception )
			{
				// Resets the shared leaf icon, so every leaf shows the display image again.
				renderer.setLeafIcon( new ImageIcon( getClass().getResource( rootImg ) , "" ) ) ;
				
				parent.rootPanelSelected() ;
				return ;
			}
			
			parent.leafPanelSelected( (Kubik)node.getUserObject() ) ;
			latestKubikSelected	= (Kubik)node.getUserObject() ;	
			
			System.err.println("new kubik selected") ;
		}
	}

	// ------------------------------------------------------------------- 
	//  Simply change text of each kubik when
	//  changing language
	// ------------------------------------------------------------------- 
	public void updateLanguage( Locale locale )
	{
		System.err.println("lang update") ;
		ResourceBundle res = ResourceBundle.getBundle( "cyvatix/KubikPanel" , locale ) ;
		
		// Leaves are walked with getNextLeaf up to getLeafCount; when the root has no children, it
		// is the only leaf, and the catch skips its String.
		DefaultMutableTreeNode currentLeaf = ordi.getFirstLeaf() ;
		
		for( int i = 0 ; i < ordi.getLeafCount() ; ++i )
		{
			try
			{
				Kubik kubik = (Kubik)currentLeaf.getUserObject() ;
	
				// Only Kubiks with brand 0 get new text: the localized undefined-brand and
				// undefined-model labels joined by " - ".
				if ( kubik.getBrand() == 0 )
				{
					kubik.setText( res.getString("undefBrandText") + " - " + res.getString("undefModelText") ) ;
				}
			}
			catch ( ClassCastException cast )
			{
				// leaves that hold no Kubik are skipped
			}
			currentLeaf = currentLeaf.getNextLeaf() ;
			
			System.err.println("LOOP") ;
		}
		
		model.reload( ordi ) ;
		tree.setModel( model ) ;
	}
}
