/*
 * Tracks the breakpoints of one app on the device by turning user requests into AddBreakpoint and
 * DeleteBreakpoint commands queued on the debug protocol, and changes its live tables only when
 * the matching response reaches addBreakpointCommandResponse or deleteBreakpointCommandResponse.
 * Live breakpoints sit in two maps over the same context objects, one keyed by pc and one by
 * user-visible number. A second pair of maps caches breakpoints that are not set on the device. A
 * new add waits in one pending context until its response confirms it, and a run-to ("until")
 * target is held apart and cleared by suspended. Source files named in the debug XML are indexed
 * by unique file name and by path relative to the manifest, for file lookup.
 */
package com.garmin.monkeybrains.monkeydodo;

import com.garmin.connectiq.common.communication.channels.app.debug.IDebugProtocol;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.AddBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.commands.DeleteBreakpoint;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.AddBreakpointResponse;
import com.garmin.connectiq.common.communication.channels.app.debug.responses.DeleteBreakpointResponse;
import com.garmin.connectiq.common.debug.DebugXml;
import com.garmin.connectiq.common.debugger.Breakpoint;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BreakpointManager
{
    /**
     * PUBLIC stages a numbered breakpoint that enters the live tables once confirmed; UNTIL stages
     * a one-shot run-to target that is held only in mUntilBreakpointCtx and never numbered.
     */
    public enum AddBreakpointType
    {
        PUBLIC,
        UNTIL
    };

    /**
     * A Breakpoint plus its function symbol, user-visible number, enabled flag and failure count;
     * each new context starts enabled with zero failures.
     */
    public static class BreakpointContext extends Breakpoint
    {
        private boolean mEnabled;
        private final int mNum;
        private final String mFuncSym;
        private int mNumFailures;

        public BreakpointContext(
            int pc,
            String funcSym,
            File file,
            Integer lineNumber,
            Breakpoint.Type type,
            int num)
        {
            super(pc, file, lineNumber, type);

            mFuncSym = funcSym;
            mNum = num;
            mNumFailures = 0;
            mEnabled = true;
        }
        public String getFunctionSymbol()
        {
            return mFuncSym;
        }

        public int getNumber()
        {
            return mNum;
        }

        public boolean isEnabled()
        {
            return mEnabled;
        }

        public void setEnabledState(boolean enable)
        {
            mEnabled = enable;
        }

        public int getFailureCount()
        {
            return mNumFailures;
        }

        public void setFailureCount(int count)
        {
            mNumFailures = count;
        }

        /**
         * True while the failure count is at most MAX_TRIES, so counts 0 to 3 allow another
         * attempt and a count of 4 does not.
         */
        public boolean allowMoreTries()
        {
            return mNumFailures <= MAX_TRIES;
        }

        @Override
        public int hashCode()
        {
            // Folds the symbol, number and enabled flag into the base hash with multiplier 53, the
            // same fields equals compares, so equal contexts hash alike.
            int hash = super.hashCode();
            hash = 53 * hash + (mFuncSym != null ? mFuncSym.hashCode() : 0);
            hash = 53 * hash + mNum;
            hash = 53 * hash + Boolean.hashCode(mEnabled);

            return hash;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == null)
            {
                return false;
            }
            // Accepts a BreakpointContext or any subclass, then requires Breakpoint equality
            // before comparing the extra fields.
            if (!BreakpointContext.class.isAssignableFrom(obj.getClass()))
            {
                return false;
            }

            BreakpointContext other = (BreakpointContext) obj;

            if (!super.equals(other))
            {
                return false;
            }
            if ((this.mFuncSym == null) ? (other.mFuncSym != null) : !this.mFuncSym.equals(other.mFuncSym))
            {
                return false;
            }
            if (this.mNum != other.mNum)
            {
                return false;
            }
            if (this.mEnabled != other.mEnabled)
            {
                return false;
            }

            return true;
        }
    };

    /**
     * Returned by cacheBreakpoint when the pc is already cached.
     */
    public static int INVALID_BREAKPOINT_NUM = -1;
    /**
     * Next user-visible number. It is static, so every manager in the JVM, and both cached and
     * live adds, draw from this one counter.
     */
    private static int BREAKPOINT_NUM = 1;
    private static final int MAX_TRIES = 3;

    /**
     * With a temporary breakpoint numbered 3 this prints e.g. "Hit temporary breakpoint 3,
     * onUpdate () at App.mc:42" and a line separator; the until form drops the "Hit" prefix and
     * the number.
     */
    private static final String SUSPENDED_BREAKPOINT_FORMAT = "Hit %s %d, %s () at %s:%d%n";
    private static final String SUSPENDED_UNTIL_FORMAT = "%s () at %s:%d%n";

    private static final String BREAKPOINT_LABEL = "breakpoint";
    private static final String TEMP_BREAKPOINT_LABEL = "temporary breakpoint";

    private final IDebugProtocol mProtocol;
    private final UUID mAppId;

    /**
     * pc to context for breakpoints set on the device; the number table below holds the same
     * objects, and the two are added to and removed from together.
     */
    private final HashMap<Integer, BreakpointContext> mBreakpointPcTable;
    private final LinkedHashMap<Integer, BreakpointContext> mBreakpointNumTable;
    /**
     * Cache of breakpoints not set on the device: pc to context, plus number to pc, with numbers
     * kept in insertion order for listing.
     */
    private HashMap<Integer, BreakpointContext> mCachedBreakpoints;
    private LinkedHashMap<Integer, Integer> mCachedBreakpointsMappings;
    /**
     * File name to absolute path, only for names that occur once in the debug tables.
     */
    private final HashMap<String, String> mValidUniqueFiles;
    /**
     * Path relative to the manifest directory to absolute path.
     */
    private final HashMap<String, String> mValidRelativeFiles;

    /**
     * The one add waiting for its response; a second add before that response replaces it.
     */
    private BreakpointContext mAddBreakpointCtx;
    private BreakpointContext mUntilBreakpointCtx;

    public BreakpointManager(IDebugProtocol protocol, UUID appId, DebugXml debugXml)
    {
        mBreakpointPcTable = new HashMap<>();
        mBreakpointNumTable = new LinkedHashMap<>();
        mCachedBreakpoints = new HashMap<>();
        mCachedBreakpointsMappings = new LinkedHashMap<>();

        mProtocol = protocol;
        mAppId = appId;

        mValidUniqueFiles = new HashMap<>();
        mValidRelativeFiles = new HashMap<>();

        mAddBreakpointCtx = null;
        mUntilBreakpointCtx = null;

        // The file index is built once here; a null debugXml leaves both file maps empty.
        populateProjectFiles(debugXml);
    }

    /**
     * Walks every source file that has line-table entries in the debug XML and fills the two
     * lookup maps used by findFileByPath and findFileByName.
     */
    private void populateProjectFiles(DebugXml debugXml)
    {
        if (debugXml != null)
        {
            File manifestFile = debugXml.getManifestFile();
            File manifestFileParent = null;
            if (manifestFile != null)
            {
                manifestFileParent = manifestFile.getParentFile();
            }

            Collection<String> debugFiles = debugXml.getPcToLineNumberTable().getFileLineToEntryTable().keySet();
            HashSet<String> duplicateNames = new HashSet<>();
            for (String f : debugFiles)
            {
                File file = new File(f);

                // First grab any of the unique file names
                String fileName = file.getName();
                // For a/App.mc, b/App.mc and c/View.mc, the first App.mc is stored, the second
                // removes it and marks the name duplicate so a third cannot add it back, and only
                // View.mc stays.
                if (!mValidUniqueFiles.containsKey(fileName) && !duplicateNames.contains(fileName))
                {
                    mValidUniqueFiles.put(fileName, file.getAbsolutePath());
                }
                else
                {
                    mValidUniqueFiles.remove(fileName);
                    duplicateNames.add(fileName);
                }

                // Then grab all the files relative to the manifest (or project) location
                if (manifestFileParent != null &&
                    file.getAbsolutePath().startsWith(manifestFileParent.getParent()))
                {
                    // With manifest /proj/manifest.xml, file /proj/source/App.mc is keyed as
                    // source/App.mc.
                    mValidRelativeFiles.put(
                        manifestFileParent.toURI().relativize(file.toURI()).getPath(),
                        file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns the internal map itself, so changes made by the caller affect later lookups.
     */
    public HashMap<String, String> getValidUniqueFiles()
    {
        return mValidUniqueFiles;
    }

    public HashMap<String, String> getValidRelativeFiles()
    {
        return mValidRelativeFiles;
    }

    /**
     * Stores a breakpoint in the cache only, sending nothing to the device. Returns the newly
     * assigned number, or INVALID_BREAKPOINT_NUM if that pc is already cached, in which case the
     * counter does not advance.
     */
    public int cacheBreakpoint(int pcValue, String funcSym, File file, int line, Breakpoint.Type bpType)
    {
        // Hopefully it only exists in one place
        if (!mCachedBreakpoints.containsKey(pcValue))
        {
            // Use next breakpoint number
            int breakpointNumber = BREAKPOINT_NUM++;
            mCachedBreakpoints.put(pcValue, new BreakpointContext(
                    pcValue,
                    funcSym,
                    file,
                    line,
                    bpType,
                    breakpointNumber));

            mCachedBreakpointsMappings.put(breakpointNumber, pcValue);
            return breakpointNumber;
        }

        return INVALID_BREAKPOINT_NUM;
    }

    /**
     * Finds the number for this pc by a linear scan of the number map and removes that entry, then
     * removes and returns the context; null if the pc is not cached.
     */
    public BreakpointContext removeCachedBreakpointByPc(int pcValue)
    {
        if (mCachedBreakpoints.containsKey(pcValue))
        {
            for (Map.Entry<Integer, Integer> entry : mCachedBreakpointsMappings.entrySet())
            {
                if (entry.getValue() == pcValue)
                {
                    mCachedBreakpointsMappings.remove(entry.getKey());
                    // Leaving the loop at once after removing avoids going on iterating a map that
                    // was just changed, which could throw ConcurrentModificationException.
                    break;
                }
            }

            return mCachedBreakpoints.remove(pcValue);
        }

        return null;
    }

    /**
     * Looks the pc up by number, drops both entries and returns the context, or null if the number
     * is unknown.
     */
    public BreakpointContext removeCachedBreakpointByNum(int bp)
    {
        if (mCachedBreakpointsMappings.containsKey(bp))
        {
            Integer pc = mCachedBreakpointsMappings.get(bp);
            mCachedBreakpointsMappings.remove(bp);
            return mCachedBreakpoints.remove(pc);
        }

        return null;
    }

    /**
     * Returns true only if something was cleared.
     */
    public boolean clearCachedBreakpoints()
    {
        if (mCachedBreakpoints.size() > 0)
        {
            mCachedBreakpointsMappings.clear();
            mCachedBreakpoints.clear();
            return true;
        }
        return false;
    }

    /**
     * Changes only the local flag, with no device command. Returns true only when the state
     * actually flips; the disable twin below works the same way.
     */
    public boolean enableCachedBreakpointByNum(int bp)
    {
        if (mCachedBreakpointsMappings.containsKey(bp))
        {
            BreakpointContext bpCtx = mCachedBreakpoints.get(mCachedBreakpointsMappings.get(bp));
            if (bpCtx != null &&
                !bpCtx.isEnabled())
            {
                bpCtx.setEnabledState(true);
                return true;
            }
        }
        return false;
    }

    public boolean disableCachedBreakpointByNum(int bp)
    {
        if (mCachedBreakpointsMappings.containsKey(bp))
        {
            BreakpointContext bpCtx = mCachedBreakpoints.get(mCachedBreakpointsMappings.get(bp));
            if (bpCtx != null &&
                bpCtx.isEnabled())
            {
                bpCtx.setEnabledState(false);
                return true;
            }
        }
        return false;
    }

    public HashMap<Integer, BreakpointContext> getCachedBreakpoints()
    {
        return mCachedBreakpoints;
    }

    public BreakpointContext getCachedBreakpointByPc(int pcValue)
    {
        return mCachedBreakpoints.get(pcValue);
    }

    public LinkedHashMap<Integer, Integer> getCachedBreakpointsMappings()
    {
        return mCachedBreakpointsMappings;
    }

    /**
     * Builds a fresh number-to-context map in the cache's number insertion order, for listing.
     */
    public LinkedHashMap<Integer, BreakpointContext> getCachedBreakpointsByNum()
    {
        LinkedHashMap<Integer, BreakpointContext> results = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : mCachedBreakpointsMappings.entrySet())
        {
            results.put(entry.getKey(), mCachedBreakpoints.get(entry.getValue()));
        }

        return results;
    }

    /**
     * Matches on the last path component, trying unique names before relative keys, and then
     * requires the whole given path to equal the stored absolute path, ignoring case. For example,
     * "/proj/source/APP.mc" finds "/proj/source/App.mc", but "other/App.mc" finds nothing.
     */
    public File findFileByPath(String filePath)
    {
        File file = null;
        // Strip the last part of the file after the last separator (if any)
        String fileName = filePath;
        String filePathFound = null;
        int pos = filePath.lastIndexOf(File.separator);
        if (pos != -1)
        {
            fileName = filePath.substring(pos + 1);
        }

        // First try unique names
        if (mValidUniqueFiles != null && mValidUniqueFiles.containsKey(fileName))
        {
            filePathFound = mValidUniqueFiles.get(fileName);
        }
        // then try the relative paths to the manifest
        else if (mValidRelativeFiles != null && mValidRelativeFiles.containsKey(fileName))
        {
            filePathFound = mValidRelativeFiles.get(fileName);
        }

        // If we have a file and its full path matches (ignoring case), use it
        if (filePathFound != null &&
            filePath.equalsIgnoreCase(filePathFound))
        {
            file = new File(filePathFound);
        }

        return file;
    }

    /**
     * Unlike findFileByPath, no full-path check: a unique name like "App.mc" or a
     * manifest-relative key like "source/App.mc" is enough.
     */
    public File findFileByName(String fileName)
    {
        File file = null;
        String filePath = null;
        // First try unique names
        if (mValidUniqueFiles != null && mValidUniqueFiles.containsKey(fileName))
        {
            filePath = mValidUniqueFiles.get(fileName);
        }
        // then try the relative paths to the manifest
        else if (mValidRelativeFiles != null && mValidRelativeFiles.containsKey(fileName))
        {
            filePath = mValidRelativeFiles.get(fileName);
        }

        if (filePath != null)
        {
            file = new File(filePath);
        }

        return file;
    }

    /**
     * Run-to targets use number 0 and a null type, and never advance the breakpoint counter.
     */
    public boolean addUntil(int pcValue, String funcSym, File file, int line)
    {
        return addBreakpoint(pcValue, funcSym, file, line, 0, null, AddBreakpointType.UNTIL);
    }

    /**
     * The number is used up only when a command is actually queued. With the counter at 5 and the
     * pc already tracked, this returns false and the next add still gets 5.
     */
    public boolean addBreakpoint(int pcValue, String funcSym, File file, int line, Breakpoint.Type bpType)
    {
        if (addBreakpoint(pcValue, funcSym, file, line, BREAKPOINT_NUM, bpType, AddBreakpointType.PUBLIC))
        {
            BREAKPOINT_NUM++;
            return true;
        }

        return false;
    }

    /**
     * An enabled context is re-added under its own number and its original single-use or
     * persistent type, and skipped if that pc is already tracked. A disabled one goes straight
     * into both live tables with no device command, and the method returns false.
     */
    public boolean restoreBreakpoint(BreakpointContext ctx)
    {
        int pcValue = ctx.getPc();
        int num = ctx.getNumber();

        if (ctx.isEnabled())
        {
            return addBreakpoint(
                pcValue,
                ctx.getFunctionSymbol(),
                ctx.getFile(),
                ctx.getLineNumber(),
                num,
                ctx.isSingleUse() ? Breakpoint.Type.SINGLE_USE : Breakpoint.Type.PERSISTENT,
                AddBreakpointType.PUBLIC);
        }

        // We won't actually add since it is disabled, but we should
        // track it in the normal breakpoints table
        mBreakpointPcTable.put(pcValue, ctx);
        mBreakpointNumTable.put(num, ctx);

        return false;
    }

    /**
     * PUBLIC is staged only when the pc is not tracked at all, enabled or disabled. UNTIL is
     * staged unless an enabled breakpoint already sits at that pc. Either way the pending context
     * is replaced and the AddBreakpoint command is queued.
     */
    public boolean addBreakpoint(int pcValue, String funcSym, File file, int line, int bpNum, Breakpoint.Type bpType, AddBreakpointType addType)
    {
        boolean addBp = false;

        switch (addType)
        {
            case PUBLIC:
            {
                if (!mBreakpointPcTable.containsKey(pcValue))
                {
                    addBp = true;
                    mAddBreakpointCtx = new BreakpointContext(
                        pcValue,
                        funcSym,
                        file,
                        line,
                        bpType,
                        bpNum);
                }

                break;
            }
            case UNTIL:
            {
                if (!mBreakpointPcTable.containsKey(pcValue) ||
                    !mBreakpointPcTable.get(pcValue).isEnabled())
                {
                    addBp = true;
                    mUntilBreakpointCtx = new BreakpointContext(pcValue, funcSym, file, line, null, 0);
                }

                break;
            }
        }

        if (addBp)
        {
            // Only queues the command; the live tables change later, in
            // addBreakpointCommandResponse.
            mProtocol.queueCommand(mAppId, new AddBreakpoint(pcValue));
        }

        return addBp;
    }

    /**
     * Only queues the delete; the entry stays in both tables until deleteBreakpointCommandResponse
     * removes it.
     */
    public boolean removeBreakpointByNum(int bpNum)
    {
        if (mBreakpointNumTable.containsKey(bpNum))
        {
            mProtocol.queueCommand(mAppId, new DeleteBreakpoint(mBreakpointNumTable.get(bpNum).getPc()));
            return true;
        }

        return false;
    }

    public boolean removeBreakpointWithPc(int pcValue)
    {
        if (mBreakpointPcTable.containsKey(pcValue))
        {
            mProtocol.queueCommand(mAppId, new DeleteBreakpoint(mBreakpointPcTable.get(pcValue).getPc()));
            return true;
        }

        return false;
    }

    /**
     * Queues a re-add for a disabled context; neither the pending add nor the context's flag is
     * changed here.
     */
    public boolean enableBreakpoint(BreakpointContext bpCtx)
    {
        // Only enable if the breakpoint is disabled
        if (!bpCtx.isEnabled())
        {
            int pcValue = bpCtx.getPc();
            mProtocol.queueCommand(mAppId, new AddBreakpoint(pcValue));
            return true;
        }

        return false;
    }

    /**
     * The flags are cleared before the delete is queued, so that deleteBreakpointCommandResponse
     * sees a disabled entry and keeps it tracked on success.
     */
    public boolean disableBreakpoint(BreakpointContext bpCtx)
    {
        // Only disable the breakpoint it is enabled
        if (bpCtx.isEnabled())
        {
            int pcValue = bpCtx.getPc();

            mBreakpointPcTable.get(bpCtx.getPc()).setEnabledState(false);
            mBreakpointNumTable.get(bpCtx.getNumber()).setEnabledState(false);

            mProtocol.queueCommand(mAppId, new DeleteBreakpoint(pcValue));
            return true;
        }

        return false;
    }

    /**
     * Moves a live breakpoint into the cache under the same number and pc; addToCache below does
     * the same without touching the live tables.
     */
    public void moveToCache(BreakpointManager.BreakpointContext bpCtx)
    {
        int bpNumber = bpCtx.getNumber();
        int pcValue = bpCtx.getPc();

        mBreakpointPcTable.remove(pcValue);
        mBreakpointNumTable.remove(bpNumber);

        mCachedBreakpoints.put(pcValue, bpCtx);
        mCachedBreakpointsMappings.put(bpNumber, pcValue);
    }

    public void addToCache(BreakpointManager.BreakpointContext bpCtx)
    {
        int bpNumber = bpCtx.getNumber();
        int pcValue = bpCtx.getPc();

        mCachedBreakpoints.put(pcValue, bpCtx);
        mCachedBreakpointsMappings.put(bpNumber, pcValue);
    }

    public BreakpointContext getLastBreakpoint()
    {
        return mAddBreakpointCtx;
    }

    public BreakpointContext getUntilBreakpoint()
    {
        return mUntilBreakpointCtx;
    }

    public BreakpointContext getBreakpointByPc(int pcValue)
    {
        return mBreakpointPcTable.get(pcValue);
    }

    public BreakpointContext getBreakpointByNum(int num)
    {
        return mBreakpointNumTable.get(num);
    }

    public LinkedHashMap<Integer, BreakpointContext> getBreakpointsByNum()
    {
        return mBreakpointNumTable;
    }

    /**
     * Called when the app stops at pc. It prints a hit message for an enabled breakpoint there or,
     * failing that, for a matching until target. It queues deletes for temporary breakpoints and
     * for the until target whether reached or not, then clears the until target. It returns true
     * exactly when a DeleteBreakpoint was queued.
     */
    public boolean suspended(OutputController out, int pc)
    {
        boolean wait = false;

        // Check breakpoints first
        if (mBreakpointPcTable.containsKey(pc) &&
            mBreakpointPcTable.get(pc).isEnabled())
        {
            BreakpointContext ctx = mBreakpointPcTable.get(pc);
            boolean isTemporary = ctx.isSingleUse();
            String breakpointId = isTemporary ? TEMP_BREAKPOINT_LABEL : BREAKPOINT_LABEL;

            out.sendPrint(String.format(
                SUSPENDED_BREAKPOINT_FORMAT,
                breakpointId,
                ctx.getNumber(),
                ctx.getFunctionSymbol(),
                ctx.getFile().getName(),
                ctx.getLineNumber()));
            out.suspended(OutputController.SuspendedType.BREAK);

            // A temporary breakpoint is deleted after its first hit; its entries leave the tables
            // when the delete response succeeds.
            if (isTemporary)
            {
                mProtocol.queueCommand(mAppId, new DeleteBreakpoint(pc));
                wait = true;
            }

        }
        // Check until breakpoint second
        else if (mUntilBreakpointCtx != null &&
                 mUntilBreakpointCtx.getPc() == pc)
        {
            out.sendPrint(String.format(
                SUSPENDED_UNTIL_FORMAT,
                mUntilBreakpointCtx.getFunctionSymbol(),
                mUntilBreakpointCtx.getFile().getName(),
                mUntilBreakpointCtx.getLineNumber()));
            out.suspended(OutputController.SuspendedType.BREAK);

            // Delete this breakpoint after suspend
            mProtocol.queueCommand(mAppId, new DeleteBreakpoint(pc));
            wait = true;
        }

        // Remove an until breakpoint that was not reached, then reset the until breakpoint object
        if (mUntilBreakpointCtx != null && mUntilBreakpointCtx.getPc() != pc)
        {
            // For example, an until target at another pc is abandoned when a breakpoint stops the
            // app first.
            mProtocol.queueCommand(mAppId, new DeleteBreakpoint(mUntilBreakpointCtx.getPc()));
            wait = true;
        }
        // Cleared on every stop, whichever branch ran, so an until target lasts for one stop only.
        mUntilBreakpointCtx = null;

        return wait;
    }

    /**
     * On success, the pending add is committed to both tables only if its pc matches the command;
     * a successful add from enableBreakpoint or an until target changes nothing here. On failure,
     * a matching until target is dropped, or else any tracked entry at that pc is removed from
     * both tables.
     */
    public void addBreakpointCommandResponse(AddBreakpoint command, AddBreakpointResponse response)
    {
        int pcValue = command.getPcValue();

        if (response.succeeded())
        {
            if (mAddBreakpointCtx != null)
            {
                int bpPc = mAddBreakpointCtx.getPc();
                if (bpPc == pcValue)
                {
                    mAddBreakpointCtx.setEnabledState(true);
                    mBreakpointPcTable.put(bpPc, mAddBreakpointCtx);
                    mBreakpointNumTable.put(mAddBreakpointCtx.getNumber(), mAddBreakpointCtx);

                    mAddBreakpointCtx = null;
                }
            }
        }
        else
        {
            if (mUntilBreakpointCtx != null &&
                mUntilBreakpointCtx.getPc() == pcValue)
            {
                mUntilBreakpointCtx = null;
            }
            else if( mBreakpointPcTable.containsKey(pcValue))
            {
                // The number is read from the pc entry, so it must be removed before the pc entry.
                mBreakpointNumTable.remove(mBreakpointPcTable.get(pcValue).getNumber());
                mBreakpointPcTable.remove(pcValue);
            }
        }
    }

    /**
     * The outcome depends on the entry's state: success on an enabled entry removes it; success on
     * a disabled one keeps it, since that was a disable; failure on an enabled one keeps it;
     * failure on a disabled one removes it. Untracked pcs are ignored.
     */
    public void deleteBreakpointCommandResponse(DeleteBreakpoint command, DeleteBreakpointResponse response)
    {
        BreakpointContext bpCtx = mBreakpointPcTable.get(command.getPcValue());
        if (bpCtx != null)
        {
            // Never remove two types of breakpoints from the tracking list
            // - the ones that we disable (not delete), and
            // - the ones we have under tries to remove
            if ((response.succeeded() && bpCtx.isEnabled()) ||
                (!response.succeeded() && !bpCtx.isEnabled()))
            {
                mBreakpointPcTable.remove(bpCtx.getPc());
                mBreakpointNumTable.remove(bpCtx.getNumber());
            }
        }
    }
}
