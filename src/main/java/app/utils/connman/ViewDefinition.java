package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * What a view is made of, to create or edit it: its name, the collection it reads, the pipeline
 * and options such as the collation.
 */
public class ViewDefinition
{
	public String			name;

	public String			sourceName;

	public List<Document>	pipeline	= new ArrayList<>();

	public Document			options		= new Document();
}
