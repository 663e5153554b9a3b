/*
 * Keeps one shared pair of undo and redo stacks of Runnables with optional names. Callers register
 * an action that reverses each change; undo runs the top undo entry while a flag is set, so any
 * action registered during that run lands on the redo stack, and redo mirrors this. Broadcasts
 * sent with the context given to setContext announce undo, redo and the start of a new group.
 */
package app.media;

import android.content.Context;

import java.util.Stack;

public class UndoManager {

    private static UndoManager sharedInstance = null;
    private Context context;
    private class UndoEntry {
        public Runnable undoAction;
        public String actionName;
    }

    /**
     * Static flags mark an undo or redo in progress; they route registerUndo and make nested undo
     * or redo calls return without effect.
     */
    private static boolean undoing = false;
    private static boolean redoing = false;

    private Stack<UndoEntry> undoStack;
    private Stack<UndoEntry> redoStack;


    private UndoManager() {
        this.undoStack = new Stack<>();
        this.redoStack = new Stack<>();
    }

    public static UndoManager getInstance()
    {
        if (UndoManager.sharedInstance == null) {
            UndoManager.sharedInstance = new UndoManager();
        }
        return UndoManager.sharedInstance;
    }

    public String getUndoActionName() {
        // Callers should check canUndo first, because Stack.peek throws EmptyStackException on an
        // empty stack.
        UndoEntry entry = this.undoStack.peek();
        return entry.actionName;
    }

    public void registerUndo(Runnable undoAction) {
        this.registerUndo(null, undoAction);
    }

    public void registerUndo(String actionName, Runnable undoAction) {
        UndoEntry entry = new UndoEntry();
        entry.undoAction = undoAction;
        entry.actionName = actionName;

        if (UndoManager.undoing) {
            this.redoStack.push(entry);
        }
        else if (UndoManager.redoing) {
            this.undoStack.push(entry);
        }
        else {
            // A fresh change made outside undo or redo invalidates everything redoable, so the
            // redo stack is cleared.
            this.undoStack.push(entry);
            this.redoStack.clear();
            BroadcastHelper.sendBroadcast(this.getContext(), "CAUndoManagerWillCloseUndoGroupNotification");
        }
    }

    public void redo() {
        if (UndoManager.undoing)
            return;
        if (UndoManager.redoing)
            return;

        if (this.canRedo()) {
            UndoManager.redoing = true;
            // The popped action is expected to register its own inverse, which goes onto the undo
            // stack because redoing is set.
            UndoEntry entry = this.redoStack.pop();
            entry.undoAction.run();
            UndoManager.redoing = false;
            BroadcastHelper.sendBroadcast(this.getContext(), "CAUndoManagerDidRedoChangeNotification");
        }
    }

    public void removeAllActions() {
        this.undoStack.clear();
        this.redoStack.clear();
        BroadcastHelper.sendBroadcast(this.getContext(), "CAUndoManagerWillCloseUndoGroupNotification");
    }


    public void undo() {
        if (UndoManager.undoing)
            return;
        if (UndoManager.redoing)
            return;

        if (this.canUndo()) {
            UndoManager.undoing = true;
            UndoEntry entry = this.undoStack.pop();
            entry.undoAction.run();
            UndoManager.undoing = false;
            BroadcastHelper.sendBroadcast(this.getContext(), "CAUndoManagerDidUndoChangeNotification");
        }
    }

    private Context getContext() {
        return context;
    }

    public boolean canRedo() {
        return this.redoStack.size() > 0;
    }

    public boolean canUndo() {
        return this.undoStack.size() > 0;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
