package t3.eldanex.gui.editor;

import java.util.function.Supplier;

import t3.eldanex.mongodb.shell.completion.CompletionContext;
import t3.eldanex.mongodb.shell.completion.CompletionProcessor;

/**
 * Shell completion that looks no further back than the start of an editor's current region.
 */
class ShellCompletionProcessor extends CompletionProcessor {

    private final Supplier<Integer> regionStart;

    ShellCompletionProcessor(ShellQueryEditor editor, CompletionContext context, boolean autoActivation, Supplier<Integer> regionStart) {
        super(context, autoActivation);
        this.regionStart = regionStart;
    }

    @Override
    protected int getStartOffset() {
        return regionStart.get();
    }
}
