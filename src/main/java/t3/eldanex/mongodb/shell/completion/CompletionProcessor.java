package t3.eldanex.mongodb.shell.completion;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.pmw.tinylog.Logger;

/**
 * Completes the word before the caret in a mongo shell script: shell globals, "db." methods and
 * collections, collection methods after "db.name.", and the collection's fields at a key of a query
 * object such as "db.name.find({". Subclasses give other word lists.
 */
public class CompletionProcessor implements IContentAssistProcessor {

    private static final List<String> GLOBALS = List.of("db", "use", "show", "print", "printjson", "ObjectId", "ISODate",
            "NumberLong", "NumberInt", "NumberDecimal", "UUID", "Timestamp", "BinData", "var", "let", "const", "function",
            "return", "for", "while", "if", "else", "true", "false", "null", "cls");
    private static final List<String> DB_METHODS = List.of("getCollection(", "getName()", "getSiblingDB(", "getCollectionNames()",
            "getCollectionInfos()", "createCollection(", "createView(", "dropDatabase()", "runCommand(", "adminCommand(", "stats()",
            "getUser(", "getRole(", "getUsers()", "getRoles(", "currentOp()", "serverStatus()", "version()");
    private static final List<String> COLLECTION_METHODS = List.of("find(", "findOne(", "aggregate(", "countDocuments(",
            "estimatedDocumentCount()", "distinct(", "insertOne(", "insertMany(", "updateOne(", "updateMany(", "replaceOne(",
            "deleteOne(", "deleteMany(", "findOneAndUpdate(", "findOneAndReplace(", "findOneAndDelete(", "bulkWrite(",
            "createIndex(", "createIndexes(", "getIndexes()", "dropIndex(", "drop()", "renameCollection(", "stats()");
    /** Text that ends at a key of the object that a collection method's call opens; group 1 is the collection. */
    private static final Pattern FIELD_KEY = Pattern.compile("db\\.(\\w+)\\.\\w+\\(\\s*\\{(?:[^()]*[{,])?\\s*[\"']?$");

    private CompletionContext context;
    private boolean autoActivation;

    public CompletionProcessor(CompletionContext context, boolean autoActivation) {
        this.context = context;
        this.autoActivation = autoActivation;
    }

    public void setContext(CompletionContext context) {
        this.context = context;
    }

    public void setAutoActivation(boolean autoActivation) {
        this.autoActivation = autoActivation;
    }

    /** The offset before which no text is looked at. */
    protected int getStartOffset() {
        return 0;
    }

    /** The database names are looked up in, null when unknown. */
    protected String getDatabase() {
        return context == null ? null : context.getSession().getDatabase();
    }

    /** Candidates for the last word of a dotted chain, e.g. "db.users.fi" gives collection methods. */
    protected List<String> getCandidates(String chain) {
        String[] parts = chain.split("\\.", -1);
        if (parts.length == 1) {
            return GLOBALS;
        }
        if (!parts[0].equals("db") || parts.length > 3) {
            return List.of();
        }
        if (parts.length == 3) {
            return COLLECTION_METHODS;
        }
        List<String> result = new ArrayList<>(DB_METHODS);
        String database = getDatabase();
        if (context != null && database != null) {
            try {
                result.addAll(context.getSession().listCollections(database));
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not list collections for completion");
            }
        }
        return result;
    }

    /** Field paths sampled from the collection, nested ones dotted. */
    private List<String> getFields(String collection) {
        String database = getDatabase();
        if (context != null && database != null) {
            try {
                return context.getSession().listFields(database, collection);
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not list fields for completion");
            }
        }
        return List.of();
    }

    /** The part of the chain that proposals complete: its last word. */
    protected String getWord(String chain) {
        return chain.substring(chain.lastIndexOf('.') + 1);
    }

    /** Characters that may be part of a chain. */
    protected boolean isChainPart(char c) {
        return Character.isJavaIdentifierPart(c) || c == '.';
    }

    @Override
    public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset) {
        IDocument document = viewer.getDocument();
        int start = offset;
        try {
            while (start > getStartOffset() && isChainPart(document.getChar(start - 1))) {
                start--;
            }
            String chain = document.get(start, offset - start);
            Matcher key = FIELD_KEY.matcher(document.get(getStartOffset(), start - getStartOffset()));
            boolean field = key.find();
            String word = field ? chain : getWord(chain);
            List<ICompletionProposal> proposals = new ArrayList<>();
            for (String candidate : field ? getFields(key.group(1)) : getCandidates(chain)) {
                if (candidate.toLowerCase(Locale.ROOT).startsWith(word.toLowerCase(Locale.ROOT))) {
                    proposals.add(new CompletionProposal(candidate, offset - word.length(), word.length(), candidate.length()));
                }
            }
            return proposals.toArray(new ICompletionProposal[0]);
        } catch (BadLocationException e) {
            return new ICompletionProposal[0];
        }
    }

    @Override
    public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
        return null;
    }

    @Override
    public char[] getCompletionProposalAutoActivationCharacters() {
        return autoActivation ? new char[] {'.'} : null;
    }

    @Override
    public char[] getContextInformationAutoActivationCharacters() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public IContextInformationValidator getContextInformationValidator() {
        return null;
    }
}
