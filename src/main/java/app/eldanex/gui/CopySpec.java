/*
 * Holds the settings for copying one source collection to a target, as plain fields with getters
 * and setters. CollectionCopier fills one instance as a template from its dialogs and stores
 * snapshots made by copyOf, which clone also returns.
 */
package app.eldanex.gui;

import app.utils.connman.Connection3;
import t3.utils.export.InsertMode;
import t3.utils.export.TargetMode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.DatabaseNode;

public class CopySpec implements Cloneable
{
	
	private CollectionNode collection;
	private TargetMode copyMode;
	private InsertMode clashPolicy;
	/**
	 * Package-private and read directly as well as through its getter; CollectionCopier uses it
	 * directly for the child task title.
	 */
	String targetName;
	private boolean copyIndexes;
	/**
	 * Package-private; CollectionCopier reads it directly to decide whether to skip further
	 * dialogs. It is false on construction.
	 */
	boolean applyToAll;
	boolean confirmed;
	
	private DatabaseNode sourceDb;
	private Connection3  sourceConn;
	
	private DatabaseNode targetDb;
	private Connection3  targetConn;
	
	/**
	 * The copier that created this spec; copyOf passes it on unchanged.
	 */
	final CollectionCopier owner;
	
	
	CopySpec(CollectionCopier owner)
	{
		this.owner = owner;
		applyToAll = false;
	}


	public boolean isConfirmed() 
	{
		return confirmed;
	}


	public void setConfirmed(boolean confirmed) 
	{
		this.confirmed = confirmed;
	}
	

	public void setCollection(CollectionNode collection)
	{
		this.collection = collection;
	}
	

	public CollectionNode getCollection()
	{
		return collection;
	}
	

	public TargetMode getCopyMode() 
	{
		return copyMode;
	}
	

	public void setCopyMode(TargetMode copyMode)
	{
		this.copyMode = copyMode;
	}
	

	public InsertMode getClashPolicy()
	{
		return clashPolicy;
	}
	

	public void setClashPolicy(InsertMode clashPolicy)
	{
		this.clashPolicy = clashPolicy;
	}
	

	public String getTargetName()
	{
		return targetName;
	}
	

	public void setTargetName(String targetName) 
	{
		this.targetName = targetName;
	}
	

	public boolean isCopyIndexes()
	{
		return copyIndexes;
	}
	

	public void setCopyIndexes(boolean copyIndexes)
	{
		this.copyIndexes = copyIndexes;
	}
	

	public boolean isApplyToAll()
	{
		return applyToAll;
	}
	

	public void setApplyToAll(boolean applyToAll)
	{
		this.applyToAll = applyToAll;
	}
	

	public void setSourceDb(DatabaseNode sourceDb)
	{
		this.sourceDb = sourceDb;
	}
	

	public DatabaseNode getSourceDb()
	{
		return sourceDb;
	}
	

	public void setSourceConn(Connection3 sourceConn)
	{
		this.sourceConn = sourceConn;
	}
	

	public Connection3 getSourceConn() 
	{
		return sourceConn;
	}
	

	public void setTargetDb(DatabaseNode targetDb)
	{
		this.targetDb = targetDb;
	}
	

	public DatabaseNode getTargetDb()
	{
		return targetDb;
	}
	

	public void setTargetConn(Connection3 targetConn) 
	{
		this.targetConn = targetConn;
	}

	
	/**
	 * Has the same effect as setSourceDb, since both write sourceDb.
	 */
	public void setSourceDatabase(DatabaseNode sourceDb)
	{
		this.sourceDb = sourceDb;
	}
	

	public Connection3 getTargetConn()
	{
		return targetConn;
	}
	

	
	/**
	 * Copies every field one by one, owner included, through a new spec. Nodes and connections are
	 * shared references, so a change made to the template afterwards through its setters does not
	 * reach the copy, while the referenced objects themselves are the same.
	 */
	protected CopySpec copyOf() 
	{
		CopySpec copy = new CopySpec(owner);
		copy.setCopyMode(this.getCopyMode());
		copy.setClashPolicy(this.getClashPolicy());
		copy.setTargetName(this.getTargetName());
		copy.setCopyIndexes(this.isCopyIndexes());
		copy.setApplyToAll(this.isApplyToAll());
		copy.setSourceDb(this.getSourceDb());
		copy.setCollection(this.getCollection());
		copy.setSourceConn(this.getSourceConn());
		copy.setTargetConn(this.getTargetConn());
		copy.setTargetDb(this.getTargetDb());
		copy.setConfirmed(this.isConfirmed());
		return copy;
	}
	

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// Delegates to copyOf rather than Object.clone, so no CloneNotSupportedException arises
		// here.
		return copyOf();
	}

	
}
