package com.seldevel.my2iu.animcompanion.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps track of the undo buffers. Note that the undo mechanism can also
 * change the AnimationModel, so it needs to be synced with it in order
 * to trigger any updates.
 */
public class UndoManager
{
    public final static int MAX_UNDOS = 100;
    
    /**
     * Entries before commandIndex are done and can be undone; entries from commandIndex on were
     * undone and can be redone.
     */
    List<UndoableCommand> commands = new ArrayList<>();
    int commandIndex = 0;
    
    private void addCommandToUndoStack(UndoableCommand command)
    {
        while (commandIndex < commands.size()) commands.remove(commands.size() - 1);
        commands.add(command);
        commandIndex++;
        // History is capped at MAX_UNDOS by dropping the oldest entry. commandIndex drops with it,
        // so it still points just past the newest.
        if (commandIndex > MAX_UNDOS)
        {
            commands.remove(0);
            commandIndex--;
        }
    }
    
    public void doCommand(UndoableCommand command, boolean isInteractive)
    {
        // Identity check: re-running the command on top, such as each step of a drag, adds no
        // second entry, so one undo reverts the whole drag. The redo tail is kept in that case.
        if (commandIndex != 0 && commands.get(commandIndex-1) == command)
        {
            // No need to save the command on the stack, since it is
            // an continuation of the same command (e.g. dragging a handle)
        }
        else
        {
            addCommandToUndoStack(command);
        }
        command.command(isInteractive);
    }

    /**
     * Returns the last command on top of the stack, but doesn't do the
     * command. In other words, treat have the undo stack behave like a regular
     * stack.
     */
    public UndoableCommand peekLastCommand()
    {
        if (commandIndex == 0) return null;
        return commands.get(commandIndex - 1);
    }

    /**
     * Clears the entire list of commands
     */
    public void reset()
    {
        commandIndex = 0;
        commands.clear();
    }
    
    public void undo()
    {
        if (commandIndex > 0)
        {
            commandIndex--;
            commands.get(commandIndex).undo();
        }
    }
    
    public void redo()
    {
        if (commandIndex < commands.size())
        {
            // Redo always runs non-interactively.
            commands.get(commandIndex).command(false);
            commandIndex++;
        }
    }

    /** When an image changes, all the undo actions need to be updated to point to the new
     * image as well. */
    public void updateImage(AnimationImage oldImage, AnimationImage newImage)
    {
        // Covers redoable entries too, since they can be run again.
        for (UndoableCommand command: commands)
        {
            command.updateImage(oldImage, newImage);
        }
    }
}
